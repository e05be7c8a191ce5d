// Stand-in for the IntelliJ Platform class com.intellij.lang.javascript.psi.JSFunctionProperty: a method of an object literal.
package com.intellij.lang.javascript.psi;

public class JSFunctionProperty extends JSFunction {
}

// Stand-in for the IntelliJ Platform class com.intellij.lang.javascript.psi.JSFunctionDeclaration.
package com.intellij.lang.javascript.psi;

public class JSFunctionDeclaration extends JSFunction {
}

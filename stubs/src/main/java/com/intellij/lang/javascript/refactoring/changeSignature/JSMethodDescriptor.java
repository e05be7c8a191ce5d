// Stand-in for the IntelliJ Platform class com.intellij.lang.javascript.refactoring.changeSignature.JSMethodDescriptor: only its class literal is used.
package com.intellij.lang.javascript.refactoring.changeSignature;

public class JSMethodDescriptor {
}

// Stand-in for the IntelliJ Platform class com.intellij.lang.javascript.psi.JSVarStatement: a const, let or var statement.
package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;

public class JSVarStatement extends PsiElement {
}

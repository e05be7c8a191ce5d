// Stand-in for the IntelliJ Platform class com.intellij.lang.javascript.psi.JSBlockStatement: a block in braces.
package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;

public class JSBlockStatement extends PsiElement {
}

// Stand-in for the IntelliJ Platform class com.intellij.lang.ecmascript6.psi.JSExportAssignment: an export block.
package com.intellij.lang.ecmascript6.psi;

import com.intellij.psi.PsiElement;

public class JSExportAssignment extends PsiElement {
}

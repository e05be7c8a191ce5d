// Stand-in for the IntelliJ Platform class com.intellij.lang.javascript.psi.JSReferenceExpression:
// a reference that resolves to the element the host's part bound it to.
package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;

public class JSReferenceExpression extends PsiElement {
    private volatile PsiElement target;

    /** Host's part: binds this reference to its target, or unbinds it with null. */
    public void bind(PsiElement target) {
        this.target = target;
    }

    public PsiReference getReference() {
        return () -> target;
    }
}

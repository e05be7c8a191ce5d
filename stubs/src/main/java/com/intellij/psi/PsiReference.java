// Stand-in for the IntelliJ Platform interface com.intellij.psi.PsiReference.
package com.intellij.psi;

public interface PsiReference {
    /** the element this reference points to, or null */
    PsiElement resolve();
}

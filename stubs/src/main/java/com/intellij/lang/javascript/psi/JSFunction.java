// Stand-in for the IntelliJ Platform interface com.intellij.lang.javascript.psi.JSFunction.
package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;

import java.util.Arrays;

public class JSFunction extends PsiElement {
    public boolean isArrowFunction() {
        return false;
    }

    /** its body: the JSBlockStatement child, or null */
    public JSBlockStatement getBlock() {
        return (JSBlockStatement) Arrays.stream(getChildren())
                .filter(child -> child instanceof JSBlockStatement).findFirst().orElse(null);
    }
}

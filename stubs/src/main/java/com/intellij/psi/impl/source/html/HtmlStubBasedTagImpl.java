// Stand-in for the IntelliJ Platform class com.intellij.psi.impl.source.html.HtmlStubBasedTagImpl:
// a top-level tag (template, script, style) of a .vue file.
package com.intellij.psi.impl.source.html;

import com.intellij.psi.PsiElement;

public class HtmlStubBasedTagImpl extends PsiElement {
    private final String name;

    public HtmlStubBasedTagImpl(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

// Stand-in for the IntelliJ Platform class com.intellij.lang.javascript.psi.ecmal4.JSClass: a class
// whose methods are its JSFunction children.
package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.psi.PsiElement;

import java.util.Arrays;

public class JSClass extends PsiElement {
    private final String name;

    public JSClass(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public JSFunction[] getFunctions() {
        return Arrays.stream(getChildren()).filter(child -> child instanceof JSFunction).toArray(JSFunction[]::new);
    }
}

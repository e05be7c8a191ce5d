// Stand-in for the IntelliJ Platform class com.intellij.lang.javascript.psi.JSFunctionExpression: a
// function expression, arrow or not.
package com.intellij.lang.javascript.psi;

public class JSFunctionExpression extends JSFunction {
    private final boolean arrow;

    public JSFunctionExpression(boolean arrow) {
        this.arrow = arrow;
    }

    @Override
    public boolean isArrowFunction() {
        return arrow;
    }
}

// Stand-in for the IntelliJ Platform class com.intellij.lang.javascript.parsing.JSArrowFunctionDetector: only its class literal is used.
package com.intellij.lang.javascript.parsing;

public class JSArrowFunctionDetector {
}

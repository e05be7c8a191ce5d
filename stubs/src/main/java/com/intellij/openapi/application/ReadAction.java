// Stand-in for the IntelliJ Platform class com.intellij.openapi.application.ReadAction: there is
// no write lock here, so the computation just runs.
package com.intellij.openapi.application;

import java.util.function.Supplier;

public class ReadAction {
    public static <T> T compute(Supplier<T> computation) {
        return computation.get();
    }
}

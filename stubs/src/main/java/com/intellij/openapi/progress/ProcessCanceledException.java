// Stand-in for the IntelliJ Platform class com.intellij.openapi.progress.ProcessCanceledException:
// thrown when the platform cancels the running operation, and passed on rather than handled.
package com.intellij.openapi.progress;

public class ProcessCanceledException extends RuntimeException {
}

// Stand-in for the IntelliJ Platform class com.intellij.openapi.util.TextRange.
package com.intellij.openapi.util;

public class TextRange {
    private final int startOffset;
    private final int endOffset;

    /**
     * Unlike the platform's TextRange, this stub takes start > end unchecked.
     */
    public TextRange(int startOffset, int endOffset) {
        this.startOffset = startOffset;
        this.endOffset = endOffset;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    /** start <= offset < end */
    public boolean contains(int offset) {
        return startOffset <= offset && offset < endOffset;
    }
}

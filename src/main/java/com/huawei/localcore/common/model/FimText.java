package com.huawei.localcore.common.model;

/**
 * FIM (fill in the middle) text: the code above and below the trigger point
 */
public class FimText {
    private final String fimAbove;

    private final String fimBelow;

    /**
     * @param fimAbove code above the trigger point
     * @param fimBelow code below the trigger point
     */
    public FimText(String fimAbove, String fimBelow) {
        this.fimAbove = fimAbove;
        this.fimBelow = fimBelow;
    }

    public String getFimAbove() {
        return fimAbove;
    }

    public String getFimBelow() {
        return fimBelow;
    }
}

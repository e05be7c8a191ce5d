package com.huawei.localcore.common.model;

/**
 * One cross file context: what a file in the project declares and the current file uses
 */
public class Context {
    private final String className;

    private final String filePath;

    private final String importPath;

    private final String signatures;

    private final String content;

    /**
     * @param className name of the class, "" for a function
     * @param filePath path of the file that declares it
     * @param importPath the path the current file imports it by
     * @param signatures the function signature, or the class's method signatures, one a line
     * @param content further source text
     */
    public Context(String className, String filePath, String importPath, String signatures, String content) {
        this.className = className;
        this.filePath = filePath;
        this.importPath = importPath;
        this.signatures = signatures;
        this.content = content;
    }

    public String getClassName() {
        return className;
    }

    public String getSignatures() {
        return signatures;
    }

    /**
     * length of the text this context carries
     *
     * @return the length of all five texts together
     */
    public int getContextLength() {
        return className.length() + filePath.length() + importPath.length() + signatures.length() + content.length();
    }
}

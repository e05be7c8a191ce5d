// Stand-in for the IntelliJ Platform class com.intellij.openapi.vfs.VirtualFile: a file's name.
package com.intellij.openapi.vfs;

public class VirtualFile {
    private final String name;

    public VirtualFile(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** the text after the name's last dot, or null */
    public String getExtension() {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? null : name.substring(dot + 1);
    }
}

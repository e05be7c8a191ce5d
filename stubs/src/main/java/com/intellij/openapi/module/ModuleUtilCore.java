// Stand-in for the IntelliJ Platform class com.intellij.openapi.module.ModuleUtilCore.
package com.intellij.openapi.module;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class ModuleUtilCore {
    /** whether the file is project content; a library file is not (libraries are asked for by no caller) */
    public static boolean projectContainsFile(Project project, VirtualFile file, boolean isLibraryElement) {
        return project.isInContent(file);
    }
}

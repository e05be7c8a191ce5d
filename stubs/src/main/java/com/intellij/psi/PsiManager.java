// Stand-in for the IntelliJ Platform class com.intellij.psi.PsiManager: finds a project's PsiFile.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class PsiManager {
    private final Project project;

    private PsiManager(Project project) {
        this.project = project;
    }

    /**
     * A new manager each call, unlike the platform's single per-project instance.
     */
    public static PsiManager getInstance(Project project) {
        return new PsiManager(project);
    }

    public PsiFile findFile(VirtualFile virtualFile) {
        return project.getFiles().stream().filter(f -> f.getVirtualFile() == virtualFile).findFirst().orElse(null);
    }
}

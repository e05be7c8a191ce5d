// Stand-in for the IntelliJ Platform class com.intellij.psi.PsiDocumentManager: maps a project's
// PsiFile and its Document both ways.
package com.intellij.psi;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;

public class PsiDocumentManager {
    private final Project project;

    private PsiDocumentManager(Project project) {
        this.project = project;
    }

    public static PsiDocumentManager getInstance(Project project) {
        return new PsiDocumentManager(project);
    }

    public PsiFile getPsiFile(Document document) {
        return project.getFiles().stream().filter(f -> f.document == document).findFirst().orElse(null);
    }

    public Document getDocument(PsiFile file) {
        return file.document;
    }
}

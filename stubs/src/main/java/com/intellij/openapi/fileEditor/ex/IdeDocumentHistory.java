// Stand-in for the IntelliJ Platform class com.intellij.openapi.fileEditor.ex.IdeDocumentHistory:
// the files that the host's part recorded as edited.
package com.intellij.openapi.fileEditor.ex;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IdeDocumentHistory {
    private final List<VirtualFile> changedFiles = new CopyOnWriteArrayList<>();

    public static IdeDocumentHistory getInstance(Project project) {
        return project.getService(IdeDocumentHistory.class);
    }

    /** Host's part: records an edit of the file. */
    public void recordChange(VirtualFile file) {
        changedFiles.add(file);
    }

    public List<VirtualFile> getChangedFiles() {
        return new ArrayList<>(changedFiles);
    }
}

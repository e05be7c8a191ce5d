// Stand-in for the IntelliJ Platform class com.intellij.openapi.fileEditor.FileEditorManager: the
// files that the host's part opened, and those of them it selected.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FileEditorManager {
    private final List<VirtualFile> openFiles = new CopyOnWriteArrayList<>();
    private final List<VirtualFile> selectedFiles = new CopyOnWriteArrayList<>();

    public static FileEditorManager getInstance(Project project) {
        return project.getService(FileEditorManager.class);
    }

    /** Host's part: opens the file, and selects it when focusEditor is set. */
    public void openFile(VirtualFile file, boolean focusEditor) {
        openFiles.add(file);
        if (focusEditor) {
            selectedFiles.add(file);
        }
    }

    public VirtualFile[] getOpenFiles() {
        return openFiles.toArray(new VirtualFile[0]);
    }

    public VirtualFile[] getSelectedFiles() {
        return selectedFiles.toArray(new VirtualFile[0]);
    }
}

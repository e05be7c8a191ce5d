// Stand-in for the IntelliJ Platform class com.intellij.openapi.project.Project: the files that the
// host's part adds, as project content or as library files, and the project's services.
package com.intellij.openapi.project;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Project {
    private final List<PsiFile> files = new CopyOnWriteArrayList<>();
    private final Set<VirtualFile> content = ConcurrentHashMap.newKeySet();
    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    /** Host's part: adds a file of the project's content. */
    public PsiFile addFile(String name, String text) {
        PsiFile file = addLibraryFile(name, text);
        content.add(file.getVirtualFile());
        return file;
    }

    /** Host's part: adds a file of a library, which is not project content. */
    public PsiFile addLibraryFile(String name, String text) {
        PsiFile file = new PsiFile(this, new VirtualFile(name), text);
        files.add(file);
        return file;
    }

    public List<PsiFile> getFiles() {
        return new ArrayList<>(files);
    }

    public boolean isInContent(VirtualFile file) {
        return content.contains(file);
    }

    /** the project's one instance of the service class, made on first use */
    public <T> T getService(Class<T> serviceClass) {
        return serviceClass.cast(services.computeIfAbsent(serviceClass, type -> {
            try {
                return type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }));
    }
}

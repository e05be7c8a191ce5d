// Stand-in for the IntelliJ Platform class com.intellij.psi.PsiFile: a file's text, its Document,
// and the elements that the host's part places over the text by offsets. There is no parser.
package com.intellij.psi;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class PsiFile extends PsiElement {
    final String text;
    final Document document;
    private final Project project;
    private final VirtualFile virtualFile;
    /** placed elements by start, the longer first; a tie keeps the order of placing, outer first */
    private final List<PsiElement> elements = new CopyOnWriteArrayList<>();

    public PsiFile(Project project, VirtualFile virtualFile, String text) {
        this.project = project;
        this.virtualFile = virtualFile;
        this.text = text;
        this.document = new Document(text);
        file = this;
        end = text.length();
    }

    /**
     * Host's part: places an element over [start, end) of this file's text.
     *
     * @return the element
     */
    public <T extends PsiElement> T place(T element, int start, int end) {
        element.file = this;
        element.start = start;
        element.end = end;
        elements.add(element);
        elements.sort(Comparator.comparingInt((PsiElement e) -> e.start).thenComparingInt(e -> -e.end));
        return element;
    }

    /**
     * Host's part: places an element over the first occurrence of the snippet in this file's text.
     *
     * @return the element
     */
    public <T extends PsiElement> T place(T element, String snippet) {
        int at = text.indexOf(snippet);
        if (at < 0) {
            throw new IllegalArgumentException("not in " + virtualFile.getName() + ": " + snippet);
        }
        return place(element, at, at + snippet.length());
    }

    /** the innermost placed element that holds the element, placed before it; else this file */
    PsiElement parentOf(PsiElement element) {
        for (int i = elements.indexOf(element) - 1; i >= 0; i--) {
            PsiElement outer = elements.get(i);
            if (outer.start <= element.start && element.end <= outer.end) {
                return outer;
            }
        }
        return this;
    }

    List<PsiElement> childrenOf(PsiElement parent) {
        return elements.stream().filter(e -> e.getParent() == parent).collect(Collectors.toList());
    }

    /** the leaf at the offset, whose parent is the innermost element holding it */
    public PsiElement findElementAt(int offset) {
        PsiElement at = this;
        PsiElement inner = this;
        while (inner != null) {
            at = inner;
            inner = null;
            for (PsiElement child : at.getChildren()) {
                if (child.getTextRange().contains(offset)) {
                    inner = child;
                    break;
                }
            }
        }
        return at == this ? null : at;
    }

    @Override
    public PsiElement getParent() {
        return null;
    }

    @Override
    public Project getProject() {
        return project;
    }

    public VirtualFile getVirtualFile() {
        return virtualFile;
    }
}

// Stand-in for the IntelliJ Platform class com.intellij.psi.PsiElement: a node over a range of its
// file's text. The elements that the host's part placed nest by range; the text between them is
// kept as leaves, as the IDE's parser would have left it.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;

import java.util.ArrayList;
import java.util.List;

public class PsiElement {
    PsiFile file;
    int start;
    int end;
    /** set on a leaf only: a placed element's parent follows from the ranges */
    private PsiElement leafParent;

    public PsiElement getParent() {
        return leafParent != null ? leafParent : file.parentOf(this);
    }

    /**
     * The placed elements directly inside this one, in text order, with the text between them as
     * leaves.
     */
    public PsiElement[] getChildren() {
        List<PsiElement> children = new ArrayList<>();
        if (leafParent == null) {
            int at = start;
            for (PsiElement child : file.childrenOf(this)) {
                addLeaf(children, at, child.start);
                children.add(child);
                at = child.end;
            }
            addLeaf(children, at, end);
        }
        return children.toArray(new PsiElement[0]);
    }

    private void addLeaf(List<PsiElement> children, int from, int to) {
        if (from < to) {
            PsiElement leaf = new PsiElement();
            leaf.file = file;
            leaf.start = from;
            leaf.end = to;
            leaf.leafParent = this;
            children.add(leaf);
        }
    }

    public PsiElement getPrevSibling() {
        PsiElement parent = getParent();
        PsiElement prev = null;
        if (parent != null) {
            for (PsiElement sibling : parent.getChildren()) {
                if (sibling.end > start) {
                    break;
                }
                prev = sibling;
            }
        }
        return prev;
    }

    public TextRange getTextRange() {
        return new TextRange(start, end);
    }

    public String getText() {
        return file.text.substring(start, end);
    }

    public PsiFile getContainingFile() {
        return file;
    }

    public Project getProject() {
        return file.getProject();
    }
}

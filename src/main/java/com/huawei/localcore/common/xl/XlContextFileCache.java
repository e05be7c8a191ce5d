package com.huawei.localcore.common.xl;

import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Remembers what the references of a file resolved to, keyed by the file and the reference text.
 * The background queue writes it while the extractor reads it.
 */
public class XlContextFileCache {
    private final Map<Pair<PsiFile, String>, PsiElement> resolved = new ConcurrentHashMap<>();

    /**
     * whether the reference's target is cached
     *
     * @param ref reference in the current file
     * @return true on a hit
     */
    public boolean checkContains(JSReferenceExpression ref) {
        return resolved.containsKey(Pair.of(ref.getContainingFile(), ref.getText()));
    }

    /**
     * the cached target of the reference
     *
     * @param ref reference in the current file
     * @return the element it resolved to, or null
     */
    public PsiElement getCacheClass(JSReferenceExpression ref) {
        return resolved.get(Pair.of(ref.getContainingFile(), ref.getText()));
    }

    /**
     * stores what the reference resolved to
     *
     * @param file the file the reference is in
     * @param ref the reference
     * @param target the element it resolved to
     */
    public void putCacheClass(PsiFile file, JSReferenceExpression ref, PsiElement target) {
        resolved.put(Pair.of(file, ref.getText()), target);
    }
}

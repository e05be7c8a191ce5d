package com.huawei.localcore.common.xl;

import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.openapi.application.ReadAction;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves references on one background daemon thread and fills the cache for the next call
 */
public class XlContextBackgroundQueue {
    private static final Logger log = LoggerFactory.getLogger(XlContextBackgroundQueue.class);

    private static final ExecutorService QUEUE = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "xl-context-resolve");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * queue the resolve of a reference; a reference that resolves to nothing is not stored
     *
     * @param cache the cache to fill
     * @param ref the reference to resolve
     * @param file the file the reference is in
     * @param inReadAction whether the resolve runs inside a read action, as PSI read off the UI
     *                     thread must
     */
    public static void addResolveTask(XlContextFileCache cache, JSReferenceExpression ref, PsiFile file,
            boolean inReadAction) {
        QUEUE.execute(() -> {
            Supplier<PsiElement> resolve = () -> ref.getReference().resolve();
            PsiElement target = inReadAction ? ReadAction.compute(resolve) : resolve.get();
            if (target != null) {
                cache.putCacheClass(file, ref, target);
                log.info("[XlContextBackgroundQueue] cached {}", ref.getText());
            }
        });
    }
}

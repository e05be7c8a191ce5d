/*
 * Collects signatures of functions and classes in other project files that the current JavaScript
 * or TypeScript file references. getDependencyContextByElement scans every reference expression in
 * the file and resolves up to 30 distinct reference texts. It uses the cache when it holds one,
 * and otherwise resolves directly and queues a background task. Targets in another file of the
 * project become contexts: a function gives its header, and a class gives its name with its method
 * headers. getContextInProject keeps contexts in order while they fit a length budget, then
 * reverses them, and any failure other than cancellation yields an empty list.
 */
package com.huawei.code.spirit.xl;

import com.huawei.localcore.common.model.Context;
import com.huawei.localcore.common.xl.XlContextBackgroundQueue;
import com.huawei.localcore.common.xl.XlContextFileCache;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cross File Feature extractor: collects signatures of functions and classes in other project
 * files that the current file references.
 */
public class JsTsXLExtractor {
    private static final Logger log = LoggerFactory.getLogger(JsTsXLExtractor.class);
    /** max number of distinct references to resolve */
    private static final int MAX_RESOLVE_NUMBER = 30;

    /**
     * the max total length of the collected cross file contexts
     */
    private static final int maxXlContextLength = 15000;

    /**
     * Label attached to every candidate this extractor returns.
     */
    private static final String KEY_CONTEXT_IN_DEPENDENCY = "contextInDependency";

    public List<Pair<Context, List<String>>> getContextInProject(Project project, @NotNull PsiFile currentFile, int offset, XlContextFileCache cache) {
        try {
            List<Context> contextInDependencyList = getDependencyContextByElement(currentFile, offset, cache);
            List<Pair<Context, List<String>>> candidates = new ArrayList<>();
            int xlContextLength = 0;
            for (Context context : contextInDependencyList) {
                // The loop stops at the first context that would exceed the budget, so later,
                // smaller contexts are not tried. Example: lengths 9000, 7000 and 100 keep only
                // the first.
                if (xlContextLength + context.getContextLength() > maxXlContextLength) {
                    break;
                }
                candidates.add(new Pair<>(context, new ArrayList<>(List.of(KEY_CONTEXT_IN_DEPENDENCY))));
                xlContextLength += context.getContextLength();
            }
            // The order is reversed, so the first-found context ends up last in the list.
            Collections.reverse(candidates);
            return candidates;
        } catch (ProcessCanceledException e) {
            throw e;
        } catch (Exception e) {
            log.info("[JsTsXlExtractor] Exception happened when extracting crossfile contexts:"+e);
            return new ArrayList<>();
        }
    }

    /**
     * 1 get reference expressions in the element
     * 2 resolve the references
     * 3 filter psiElement
     * 4 get signature and collect information
     * @return dependency context
     */
    private List<Context> getDependencyContextByElement(PsiElement currentFile, int startOffset, XlContextFileCache cache) {
        List<Context> contextInDependency = new ArrayList<>();
        if (currentFile == null) {
            log.info("[getDependencyContextByElement]");
            return new ArrayList<>();
        }
        // All reference expressions in the whole file, not only those near the offset.
        Collection<JSReferenceExpression> referenceElements = PsiTreeUtil.findChildrenOfType(currentFile, JSReferenceExpression.class);
        Set<String> resolvedSet = new HashSet<>();
        for (JSReferenceExpression single : referenceElements) {
            if (single.getReference() == null) {
                continue;
            }
            // Reference texts are deduplicated, so repeated uses of "foo.bar" are resolved once.
            if (resolvedSet.contains(single.getText())) {
                continue;
            }
            // The cap counts distinct texts; the scan ends when a new text arrives after 30 are
            // recorded.
            if (resolvedSet.size() >= MAX_RESOLVE_NUMBER) {
                break;
            }
            resolvedSet.add(single.getText());
            PsiElement resolve = null;
            // A cache hit uses the stored target. A miss resolves now and also queues a background
            // resolve task with the cache.
            if (cache != null && cache.checkContains(single)) {
                resolve = cache.getCacheClass(single);
            } else {
                resolve = single.getReference().resolve();
                if (cache != null) {
                    XlContextBackgroundQueue.addResolveTask(cache, single, currentFile.getContainingFile(), true);
                }
            }
            // Unresolved references and targets in this file or outside the project are skipped.
            if (resolve == null || !isXlFile(resolve, currentFile.getContainingFile(), currentFile.getProject())) {
                continue;
            }
            log.info("Element Type: " + resolve.getClass().getSimpleName());

            // Only functions and classes produce contexts; any other target kind is ignored.
            if (resolve instanceof JSFunction) {
                String signature = getFunctionSignature((JSFunction) resolve);
                contextInDependency.add(new Context("", "", "", signature, ""));
            } else if (resolve instanceof JSClass) {
                JSClass jsClass = (JSClass) resolve;
                String className = jsClass.getName();
                // The set drops repeated headers, and because it is a HashSet the order of the
                // joined signatures is unspecified.
                Set<String> functionSignatureSet = new HashSet<>();//for distinct
                for (JSFunction func : jsClass.getFunctions()) {
                    String signature = getFunctionSignature(func);
                    if (!functionSignatureSet.contains(signature)) {
                        functionSignatureSet.add(signature);
                    }
                }
                contextInDependency.add(new Context(className, "", "", stringifySet(functionSignatureSet), ""));
            }
        }
        return contextInDependency;
    }

    /**
     * filter the non-xl(cross file) or the file not in current project
     */
    private static boolean isXlFile(PsiElement element, PsiFile currentFile, Project project) {
        // PSI is read inside ReadAction, so the check also works when called off the UI thread.
        PsiFile psiFile = ReadAction.compute(element::getContainingFile);
        if (psiFile == null) {
            return false;
        }
        VirtualFile virtualFile = ReadAction.compute(psiFile::getVirtualFile);
        if (virtualFile == null) {
            return false;
        }
        // Keeps only targets whose file differs from the current one by identity and is contained
        // in the project.
        return psiFile != currentFile && ModuleUtilCore.projectContainsFile(project, virtualFile, false);
    }

    /**
     * get function signature
     *
     * @param jsFunction js function
     * @return function signature
     */
    public String getFunctionSignature(JSFunction jsFunction) {
        if (jsFunction == null) {
            return "";
        }
        // Arrow functions are returned whole, body included.
        if (jsFunction.isArrowFunction()) {
            return jsFunction.getText();
        }
        JSBlockStatement block = jsFunction.getBlock();
        // A function without a block has no body to cut, so its full text is used.
        if (block == null) {
            return jsFunction.getText();
        }
        log.info("Function Type: " + jsFunction.getClass().getSimpleName());
        // The header length is the block's start minus the function's start. Example: a function
        // at offset 100 whose block starts at 114 gives the first 14 characters, trimmed.
        int endIndex = block.getTextRange().getStartOffset() - jsFunction.getTextRange().getStartOffset();
        if (endIndex <= 0) {
            return jsFunction.getText();
        }
        return jsFunction.getText().substring(0, endIndex).trim();
    }

    /**
     * Each signature is de-indented, trimmed and followed by a newline, so a non-empty result ends
     * with "\n".
     */
    public static String stringifySet(Set<String> strings) {
        if (strings.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        strings.forEach(signature -> append(sb, stripAllIndent(signature).trim()));
        return sb.toString();
    }

    public static String stripAllIndent(String content) {
        // Only leading whitespace of each line is removed. split("\n") drops trailing empty lines.
        return Arrays.stream(content.split("\n")).map(String::stripLeading)
                .collect(Collectors.joining("\n"));
    }

    private static void append(StringBuilder sb, String text) {
        sb.append(text).append('\n');
    }

}

/*
 * Tests cross-file context extraction for JavaScript: references in a file are resolved to
 * functions and classes declared in another project file and turned into contexts with signatures.
 * The cases cover order and deduplication, library and same-file targets, and a cancelled resolve.
 * They also cover a length budget with a cap on resolved references, and a cache that the
 * background queue fills so a later call succeeds after the references stop resolving. The
 * utils.js fixture declares formatDate and a Store class whose two methods are placed as function
 * expressions with blocks.
 */
package com.huawei.code.spirit.xl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.localcore.common.model.Context;
import com.huawei.localcore.common.xl.XlContextFileCache;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSFunctionDeclaration;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class JsTsXLExtractorTest {
    private static final String UTILS = "function formatDate(date) {\n  return date;\n}\n"
            + "class Store {\n  load(id) {\n    return id;\n  }\n  save(item) {\n    return item;\n  }\n}\n";

    private final Project project = new Project();

    private final PsiFile utils = project.addFile("utils.js", UTILS);

    private final PsiElement formatDate = utils.place(new JSFunctionDeclaration(), "function formatDate(date) {\n  return date;\n}");

    private final PsiElement store = utils.place(new JSClass("Store"), UTILS.substring(UTILS.indexOf("class")).trim());

    JsTsXLExtractorTest() {
        utils.place(new JSBlockStatement(), "{\n  return date;\n}");
        for (String method : List.of("load(id) {", "save(item) {")) {
            int start = UTILS.indexOf(method);
            // Adding three, the length of "  }", puts end just past each method's closing brace.
            int end = UTILS.indexOf("  }", start) + 3;
            utils.place(new JSFunctionExpression(false), start, end);
            utils.place(new JSBlockStatement(), start + method.length() - 1, end);
        }
    }

    private static JSReferenceExpression reference(PsiFile file, String name, PsiElement target) {
        // Places the reference at the first occurrence of the name and binds it, so a second
        // occurrence needs explicit offsets.
        JSReferenceExpression reference = file.place(new JSReferenceExpression(), name);
        reference.bind(target);
        return reference;
    }

    @Test
    void functionAndClassOfAnotherFileInReverseOrder() {
        PsiFile main = project.addFile("main.js", "formatDate(now);\nnew Store();\nformatDate(later);\n");
        reference(main, "formatDate", formatDate);
        reference(main, "Store", store);
        int again = main.getText().lastIndexOf("formatDate");
        // The second formatDate call takes its offsets from lastIndexOf, so it covers the later
        // call, not the first one again.
        main.place(new JSReferenceExpression(), again, again + "formatDate".length()).bind(formatDate);

        List<Pair<Context, List<String>>> contexts = new JsTsXLExtractor().getContextInProject(project, main, 0, null);
        // Three references give two contexts, because both formatDate calls share one target, and
        // Store comes first, the reverse of first use.
        assertEquals(2, contexts.size());
        assertEquals("Store", contexts.get(0).first.getClassName());
        // The signatures are compared as a set, so the order of the methods is not asserted.
        assertEquals(Set.of("load(id)", "save(item)"), Set.of(contexts.get(0).first.getSignatures().split("\n")));
        assertEquals("function formatDate(date)", contexts.get(1).first.getSignatures());
    }

    @Test
    void libraryAndSameFileTargetsGiveNothing() {
        PsiFile library = project.addLibraryFile("lib.js", "function lib() {}");
        PsiElement libraryFunction = library.place(new JSFunctionDeclaration(), "function lib() {}");
        PsiFile main = project.addFile("main.js", "lib();\nown();\nfunction own() {}\n");
        PsiElement ownFunction = main.place(new JSFunctionDeclaration(), "function own() {}");
        reference(main, "lib", libraryFunction);
        reference(main, "own", ownFunction);

        // One target is in a library file and the other is in main.js itself, and neither is
        // expected to give a context.
        assertTrue(new JsTsXLExtractor().getContextInProject(project, main, 0, null).isEmpty());
    }

    @Test
    void cancelledResolveIsPassedOn() {
        PsiFile main = project.addFile("main.js", "formatDate(now);\n");
        main.place(new JSReferenceExpression() {
            @Override
            public PsiReference getReference() {
                return () -> {
                    throw new ProcessCanceledException();
                };
            }
        }, "formatDate");

        // The first resolve throws, and the extractor is expected to let the exception propagate
        // rather than skip the reference.
        assertThrows(ProcessCanceledException.class, () -> new JsTsXLExtractor().getContextInProject(project, main, 0, null));
    }

    @Test
    void budgetStopsAtTheFirstContextThatWouldPassItAndAtMost30TextsResolve() {
        // The function's text is over 15000 characters long.
        String bigText = "function big() " + "x".repeat(15000);
        PsiElement big = project.addFile("big.js", bigText).place(new JSFunctionDeclaration(), bigText);
        PsiFile main = project.addFile("main.js", "formatDate();\nbig();\nStore();\n");
        reference(main, "formatDate", formatDate);
        reference(main, "big", big);
        reference(main, "Store", store);

        List<Pair<Context, List<String>>> contexts = new JsTsXLExtractor().getContextInProject(project, main, 0, null);
        // Only formatDate is kept: big is the first context that would pass the budget, so the
        // loop stops there, and Store, small as it is, is never added.
        assertEquals(1, contexts.size());
        assertEquals("function formatDate(date)", contexts.get(0).first.getSignatures());

        StringBuilder calls = new StringBuilder();
        for (int i = 0; i < 30; i++) {
            calls.append("f").append(i).append(";\n");
        }
        PsiFile many = project.addFile("many.js", calls + "formatDate;\n");
        for (int i = 0; i < 30; i++) {
            // The semicolon keeps "f1;" from matching inside "f10;", so each of the 30 unbound
            // references lands on its own call.
            many.place(new JSReferenceExpression(), "f" + i + ";");
        }
        reference(many, "formatDate", formatDate);
        // formatDate is the 31st reference, after 30 that resolve to nothing, so no context is
        // expected.
        assertTrue(new JsTsXLExtractor().getContextInProject(project, many, 0, null).isEmpty());
    }

    @Test
    void backgroundQueueFillsTheCacheForTheNextCall() throws InterruptedException {
        PsiFile main = project.addFile("main.js", "formatDate(now);\nnew Store();\n");
        JSReferenceExpression first = reference(main, "formatDate", formatDate);
        JSReferenceExpression second = reference(main, "Store", store);
        XlContextFileCache cache = new XlContextFileCache();
        JsTsXLExtractor extractor = new JsTsXLExtractor();

        // This call builds both contexts and also queues background resolves that fill the shared
        // cache.
        assertEquals(2, extractor.getContextInProject(project, main, 0, cache).size());
        // Waits up to 500 rounds of 10 ms for Store's entry, which is queued after formatDate's on
        // the single worker thread.
        for (int wait = 0; wait < 500 && !cache.checkContains(second); wait++) {
            Thread.sleep(10);
        }
        // Unbinding both references leaves the cache as the only way for the next call to find
        // their targets.
        first.bind(null);
        second.bind(null);
        List<Pair<Context, List<String>>> contexts = extractor.getContextInProject(project, main, 0, cache);
        assertEquals(2, contexts.size());
        // The cached targets keep the same order as the first call, with Store first.
        assertEquals("Store", contexts.get(0).first.getClassName());
    }
}

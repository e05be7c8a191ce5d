/*
 * Tests the Vue local code search on small projects built with addVueFile. Candidates come from
 * the edit history and open editors, and each search opens an editor on the current file at the
 * offset of a given text. The cases cover which files and imported elements become candidates per
 * section and which sliding window wins. They also show that keyword-only overlap returns nothing,
 * that a cancelled resolve propagates, and how a shifted window and the extraction range are
 * clamped.
 */
package com.huawei.code.spirit.localcodesearch.handler;

import static com.huawei.code.spirit.example.PluginHostExample.addVueFile;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.huawei.code.spirit.xl.VueXLExtractor;
import com.intellij.lang.javascript.psi.JSFunctionDeclaration;
import com.intellij.lang.javascript.psi.JSFunctionProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.ex.IdeDocumentHistory;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

class VueLocalCodeSearchHandlerTest {
    private final Project project = new Project();

    private final VueLocalCodeSearchHandler handler = new VueLocalCodeSearchHandler();

    /**
     * The caret is the offset of the first occurrence of caretAt, and it is -1 when the text is
     * absent.
     */
    private String search(PsiFile file, String caretAt) {
        Editor editor = new Editor(PsiDocumentManager.getInstance(project).getDocument(file));
        return handler.doSearch(project, editor, file.getText().indexOf(caretAt));
    }

    @Test
    void bestWindowOfTheCloserCandidateInTheSameSection() {
        PsiFile current = addVueFile(project, "Cart.vue", "<div>{{ order.total }}</div>",
                "export default {\n  methods: {\n    saveOrder(order) {\n      api.post(order.items, order.total);\n    }\n  }\n}",
                ".cart { color: red; }");
        // Log.vue is the edited candidate, and its style shares "cart" and "color" with Cart's
        // style.
        PsiFile edited = addVueFile(project, "Log.vue", "<p>{{ note }}</p>",
                "export default {\n  methods: {\n    cancel(order) {\n      log(order.total);\n    }\n  }\n}",
                ".cart { color: blue; }");
        // From the "  methods" line, ten lines take in the method, its two closing lines and the
        // five blank lines, ending just before "  g1"; that is the window expected below, and the
        // minus one drops its final newline.
        PsiFile open = addVueFile(project, "Checkout.vue", "<b>{{ total }}</b>",
                "export default {\n  f1: 1,\n  f2: 2,\n  methods: {\n    saveOrder(order) {\n      api.post(order.items);\n"
                        + "    }\n  },\n\n\n\n\n\n  g1: 1,\n  g2: 2\n}",
                "b { margin: 0; }");
        IdeDocumentHistory.getInstance(project).recordChange(edited.getVirtualFile());
        FileEditorManager.getInstance(project).openFile(open.getVirtualFile(), false);
        // Cart.vue is opened last with focus, so it is the current file, Checkout is open but
        // inactive and Log is recently edited.
        FileEditorManager.getInstance(project).openFile(current.getVirtualFile(), true);

        // the best of the script's sliding windows lies between lines of other tokens
        String checkout = open.getText();
        assertEquals(checkout.substring(checkout.indexOf("  methods"), checkout.indexOf("  g1") - 1), search(current, "api.post"));
        // what the script's references resolve to in other files is a candidate too; its own method is not
        PsiFile api = project.addFile("api.js", "function saveOrder(order) {\n  api.post(order.items, order.total);\n}\n");
        PsiElement imported = api.place(new JSFunctionDeclaration(), api.getText().trim());
        // saveOrder resolves to a property in Cart.vue itself, and getImportedPsiElements drops
        // targets in the current file.
        current.place(new JSReferenceExpression(), "saveOrder").bind(current.place(new JSFunctionProperty(),
                "saveOrder(order) {\n      api.post(order.items, order.total);\n    }"));
        current.place(new JSReferenceExpression(), "api").bind(imported);
        // The imported function spans three lines, fewer than a window, so its single window is
        // its whole text.
        assertEquals(imported.getText(), search(current, "api.post"));
        // a caret near the section's top takes the lines below it
        assertEquals(imported.getText(), search(current, "export default"));
        // in the template, only the other files' template tags are candidates, not even imported elements
        current.place(new JSReferenceExpression(), "order").bind(imported);
        // Checkout's template shares "total" with the caret's line, while Log's "note" shares
        // nothing and "template" is a keyword.
        assertEquals("<template>\n<b>{{ total }}</b>\n</template>", search(current, "order.total }}"));
        // Log's style shares "cart" and "color", while Checkout's "b { margin: 0; }" shares no
        // token.
        assertEquals("<style>\n.cart { color: blue; }\n</style>", search(current, "color"));
    }

    @Test
    void keywordsAloneShareNoToken() {
        // Every token here (export, default, data, return) is in the keyword set, so no candidate
        // can score.
        String script = "export default {\n  data() {\n    return {};\n  }\n}";
        PsiFile current = addVueFile(project, "A.vue", "<div></div>", script, "");
        PsiFile other = addVueFile(project, "B.vue", "<div></div>", script, "");
        IdeDocumentHistory.getInstance(project).recordChange(other.getVirtualFile());

        // no candidate shares a token that is not a keyword, so nothing comes back
        assertEquals("", search(current, "return"));
    }

    @Test
    void cancelledResolveIsPassedOn() {
        PsiFile current = addVueFile(project, "A.vue", "<div></div>", "export default {\n  data: api\n}", "");
        // The reference's resolve throws ProcessCanceledException, and the search is expected to
        // rethrow it rather than return a result.
        current.place(new JSReferenceExpression() {
            @Override
            public PsiReference getReference() {
                return () -> {
                    throw new ProcessCanceledException();
                };
            }
        }, "api");

        assertThrows(ProcessCanceledException.class, () -> search(current, "data"));
    }

    @Test
    void shiftedWindowAndExtractionRangeAreClampedToTheElement() {
        StringBuilder text = new StringBuilder();
        // Writes 21 lines, l0 to l20, so each line's index can be read from its text.
        for (int line = 0; line <= 20; line++) {
            text.append("l").append(line).append('\n');
        }
        PsiFile file = project.addFile("Lines.vue", text.toString());
        Document document = PsiDocumentManager.getInstance(project).getDocument(file);
        PsiElement element = file.place(new PsiElement(), document.getLineStartOffset(2), document.getLineEndOffset(16));
        TextRange window = new TextRange(document.getLineStartOffset(10), document.getLineEndOffset(14));

        assertEquals("l12\nl13\nl14\nl15\nl16", handler.getWindowContentWithOffset(element, window, 4));
        // max(4, 10 - 10) gives 4 and min(13, 10 + 10) gives 13, so both ends are clamped to the
        // element.
        assertEquals(Pair.of(4, 13), VueXLExtractor.calculateRangeOfExtraction(10, 4, 13));
        // max(0, 5) gives 5 and min(30, 25) gives 25, so the ten-line reach applies on both sides.
        assertEquals(Pair.of(5, 25), VueXLExtractor.calculateRangeOfExtraction(15, 0, 30));
    }
}

package com.huawei.code.spirit.xl;

import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.ex.IdeDocumentHistory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.html.HtmlStubBasedTagImpl;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Vue Cross File Feature extractor: the section around the trigger point, the files related to it
 * and the line windows that the local code search scores
 */
public class VueXLExtractor {
    private static final Logger log = LoggerFactory.getLogger(VueXLExtractor.class);

    /** lines of a window, and at most this many lines are taken above and below the trigger line */
    private static final int WINDOW = 10;

    private static final String VUE_EXTENSION = "vue";

    private static final Set<String> VUE_KEY_WORDS = Set.of("const", "let", "var", "function", "return",
            "this", "import", "export", "default", "from", "if", "else", "for", "new", "true", "false", "null",
            "template", "script", "style", "props", "data", "methods", "computed", "watch", "components");

    private static PsiElement currentPsiElement;

    private static String currentSection;

    private static int startLineOfCurrentFile;

    private static int endLineOfCurrentFile;

    /**
     * find the top-level tag of the vue file that holds the offset, and record it with its name as
     * the current section
     *
     * @param project current project
     * @param psiFile current vue file
     * @param offset trigger point offset
     * @return the tag, or the file itself where no tag holds the offset
     */
    public static PsiElement getCurrentElement(Project project, PsiFile psiFile, int offset) {
        currentPsiElement = null;
        currentSection = null;
        PsiElement[] children = psiFile.getChildren();
        if (children.length > 0) {
            for (PsiElement element : children[0].getChildren()) {
                if (element instanceof HtmlStubBasedTagImpl && element.getTextRange().contains(offset)) {
                    currentPsiElement = element;
                    currentSection = ((HtmlStubBasedTagImpl) element).getName();
                    return element;
                }
            }
        }
        log.info("[getCurrentElement] no section holds offset {}", offset);
        return psiFile;
    }

    public static String getCurrentSection() {
        return currentSection;
    }

    public static PsiElement getCurrentPsiElement() {
        return currentPsiElement;
    }

    /**
     * the lines to extract around the trigger line
     *
     * @param triggerLine line of the trigger point
     * @param elementStartLine first line of the current element
     * @param elementEndLine last line of the current element
     * @return first and last line: at most WINDOW lines above and below, clamped to the element
     */
    public static Pair<Integer, Integer> calculateRangeOfExtraction(int triggerLine, int elementStartLine,
            int elementEndLine) {
        return Pair.of(Math.max(elementStartLine, triggerLine - WINDOW), Math.min(elementEndLine, triggerLine + WINDOW));
    }

    public static void setStartLineOfCurrentFile(int startLine) {
        startLineOfCurrentFile = startLine;
    }

    public static void setEndLineOfCurrentFile(int endLine) {
        endLineOfCurrentFile = endLine;
    }

    /**
     * split the text into tokens and drop the keywords
     *
     * @param text code text
     * @return the tokens that are not JavaScript or Vue keywords
     */
    public static Set<String> extractNonVueKeyWordTokens(String text) {
        return Arrays.stream(text.split("[^A-Za-z0-9_$]+"))
                .filter(token -> !token.isEmpty() && !VUE_KEY_WORDS.contains(token))
                .collect(Collectors.toSet());
    }

    /**
     * the windows of each element: WINDOW consecutive lines, sliding one line at a time from the
     * element's first line to its last; one window over all lines of a shorter element
     *
     * @param elements candidate elements
     * @return the windows of each element, in the order of the elements
     */
    public static Map<PsiElement, List<TextRange>> getClassWindowPositions(List<PsiElement> elements) {
        Map<PsiElement, List<TextRange>> windowPositions = new LinkedHashMap<>();
        for (PsiElement element : elements) {
            Document document = getDocument(element);
            int firstLine = document.getLineNumber(element.getTextRange().getStartOffset());
            int lastLine = document.getLineNumber(element.getTextRange().getEndOffset());
            List<TextRange> windows = new ArrayList<>();
            for (int line = firstLine; line <= Math.max(firstLine, lastLine - WINDOW + 1); line++) {
                windows.add(new TextRange(document.getLineStartOffset(line),
                        document.getLineEndOffset(Math.min(lastLine, line + WINDOW - 1))));
            }
            windowPositions.put(element, windows);
        }
        return windowPositions;
    }

    /**
     * @param element element the window belongs to
     * @param range window range in the element's file
     * @return the window text
     */
    public static String getWindowContent(PsiElement element, TextRange range) {
        return getDocument(element).getText(range);
    }

    private static Document getDocument(PsiElement element) {
        return PsiDocumentManager.getInstance(element.getProject()).getDocument(element.getContainingFile());
    }

    /**
     * the elements in other files that the references of the current element resolve to
     *
     * @param project current project
     * @param psiFile current file
     * @return each resolved element once, in order of first reference
     */
    public static List<PsiElement> getImportedPsiElements(Project project, PsiFile psiFile) {
        Set<PsiElement> imported = new LinkedHashSet<>();
        if (currentPsiElement == null) {
            return new ArrayList<>();
        }
        for (JSReferenceExpression reference : PsiTreeUtil.findChildrenOfType(currentPsiElement,
                JSReferenceExpression.class)) {
            PsiElement resolve = reference.getReference() == null ? null : reference.getReference().resolve();
            if (resolve != null && resolve.getContainingFile() != psiFile) {
                imported.add(resolve);
            }
        }
        return new ArrayList<>(imported);
    }

    /**
     * @param files files
     * @return the .vue files among them
     */
    public static VirtualFile[] filterOutNonVueFiles(VirtualFile[] files) {
        return Arrays.stream(files).filter(file -> VUE_EXTENSION.equals(file.getExtension()))
                .toArray(VirtualFile[]::new);
    }

    public static VirtualFile[] getRecentlyEditedFiles(Project project) {
        return IdeDocumentHistory.getInstance(project).getChangedFiles().toArray(new VirtualFile[0]);
    }

    public static VirtualFile[] getOpenedActivatedFiles(Project project) {
        return FileEditorManager.getInstance(project).getSelectedFiles();
    }

    /**
     * @param project current project
     * @return the open files that are not selected
     */
    public static VirtualFile[] getOpenedInactiveFiles(Project project) {
        List<VirtualFile> selected = Arrays.asList(getOpenedActivatedFiles(project));
        return Arrays.stream(FileEditorManager.getInstance(project).getOpenFiles())
                .filter(file -> !selected.contains(file)).toArray(VirtualFile[]::new);
    }
}

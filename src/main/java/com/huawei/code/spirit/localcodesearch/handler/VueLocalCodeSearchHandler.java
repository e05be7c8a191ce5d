/*
 * Finds the code window in other Vue sections whose tokens best overlap the text around the caret.
 * doSearch takes the lines above or below the trigger point as a query. It gathers candidate
 * sections from imports (only in the script section), then from recently edited, opened active and
 * opened inactive Vue files. Each window of each candidate is scored by Jaccard similarity of
 * non-keyword tokens, each candidate keeps its best window, and the top-scoring window's text is
 * returned. The current section, the current element and the query's start and end lines are state
 * held in VueXLExtractor, which this class reads and writes.
 */
package com.huawei.code.spirit.localcodesearch.handler;

import com.huawei.code.spirit.xl.VueXLExtractor;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.source.html.HtmlStubBasedTagImpl;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VueLocalCodeSearchHandler {

    private static final Logger log = LoggerFactory.getLogger(VueLocalCodeSearchHandler.class);

    /**
     * Tags telling which side of the trigger point the query came from; EXTRACT_NONE means no
     * document was available and the search stops with "".
     */
    private static final String EXTRACT_ABOVE = "Above";
    private static final String EXTRACT_BELOW = "Below";
    private static final String EXTRACT_NONE = "None";
    /**
     * A window must score strictly above this to count, so with 0.0 any window sharing no token
     * with the query is dropped.
     */
    private static final double SIMILARITY_THRESHOLD = 0.0;
    /**
     * Cap on candidate sections gathered from edited and opened files; each later source only
     * fills the slots still free.
     */
    private static final int MAX_CLASS_NUM_TO_SEARCH = 20;

    /**
     * the entry for local code search
     *
     * @param project current project
     * @param editor current editor
     * @param offSet trigger point offset in the current file
     * @return best match code window
     */
    public String doSearch(Project project, Editor editor, int offSet) {
        // Any exception but a cancellation is logged and turned into "", the same result as "no
        // context" or "no window scored above zero".
        try{
            PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
            // Left is the query text, right is one of the EXTRACT_* tags; the call also records
            // the query's line span in VueXLExtractor.
            Pair<String, String> resultOfExtraction = extractContextAroundTriggerPoint(project, psiFile, offSet);
            String searchQuery = resultOfExtraction.getLeft();
            String typeOfExtraction = resultOfExtraction.getRight();
            if(typeOfExtraction.equals(EXTRACT_NONE)) {
                return "";
            }
            List<PsiElement> classesOfInterest = getClassesOfInterest(project, psiFile);
            log.info("[number of interested classes]: {}", classesOfInterest.size());
            // Query tokens are computed once and reused against every window below.
            Set<String> nonKeyWordTokens = VueXLExtractor.extractNonVueKeyWordTokens(searchQuery);
            Map<PsiElement, List<TextRange>> classWindowPositions = VueXLExtractor.getClassWindowPositions(classesOfInterest);
            Iterator<Map.Entry<PsiElement, List<TextRange>>> it
                    = classWindowPositions.entrySet().iterator();
            List<Pair<PsiElement, AbstractMap.SimpleEntry<TextRange, Double>>> resultList = new ArrayList<>();
            while (it.hasNext()) {
                Map.Entry<PsiElement, List<TextRange>> entry = it.next();
                PsiElement clazz = entry.getKey();
                List<TextRange> ranges = entry.getValue();
                // Scores every window of this candidate, drops those at or below the threshold and
                // sorts best first. Example: query tokens {a,b,c} and window tokens {b,c,d} share
                // 2 of 4 distinct tokens, giving 0.5.
                List<AbstractMap.SimpleEntry<TextRange, Double>> ordered
                        = ranges.stream()
                        .map(windowRange -> new AbstractMap.SimpleEntry<>(windowRange, calculateJaccardSimilarity(
                                nonKeyWordTokens,
                                VueXLExtractor.extractNonVueKeyWordTokens(
                                        VueXLExtractor.getWindowContent(clazz, windowRange)
                                ))))
                        .filter(simpleEntry -> simpleEntry.getValue() > SIMILARITY_THRESHOLD)
                        .sorted(Map.Entry.comparingByValue(Comparator.reverseOrder()))
                        .collect(Collectors.toList());
                // A candidate with no window above the threshold contributes nothing.
                if(!ordered.isEmpty()) {
                    resultList.add(Pair.of(clazz, ordered.get(0)));
                }
            }
            // Orders candidates by their best score, highest first; equal scores compare as 0, and
            // List.sort is stable, so tied candidates keep their order from the map iteration.
            resultList.sort((p1, p2) -> {
                        if(p1.getRight().getValue().equals(p2.getRight().getValue()))
                            return 0;
                        return p1.getRight().getValue() - p2.getRight().getValue() > 0
                                ? -1 : 1;
                    }
            );
            if(resultList.isEmpty()) {
                return "";
            }
            Pair<PsiElement, AbstractMap.SimpleEntry<TextRange, Double>> result = resultList.get(0);
            PsiElement psiElement = result.getLeft();
            TextRange range = result.getRight().getKey();
            // With a shift of 0, getWindowContentWithOffset returns the chosen window's text
            // unchanged.
            int shiftOffSet = 0;
            return getWindowContentWithOffset(psiElement, range, shiftOffSet);
        } catch (ProcessCanceledException e) {
            throw e;
        } catch (Exception e) {
            log.error("Exception happened, e={}", e.getMessage());
            return "";
        }

    }

    /**
     * get the classes of interest for local code search
     * @param project current project
     * @param psiFile current file
     * @return the classes of interest, namely classes imported in cur file, recently edited classes and opened classes
     */
    public List<PsiElement> getClassesOfInterest(Project project, PsiFile psiFile){
        // Get classes imported by the current file
        List<PsiElement> classesOfInterest = new ArrayList<>();

        // Imported elements are added only when editing the script section, and they are not
        // counted against MAX_CLASS_NUM_TO_SEARCH before being added.
        if(Objects.equals(VueXLExtractor.getCurrentSection(), "script")){
            classesOfInterest.addAll(VueXLExtractor.getImportedPsiElements(project, psiFile));
            log.info("[number of interested classes]: {}", classesOfInterest.size());
        }

        // Get recently edited classes
        PsiManager psiManager = PsiManager.getInstance(project);

        // Only Vue files are considered from each editor source.
        VirtualFile[] recentlyEditedFiles = VueXLExtractor.filterOutNonVueFiles(
                VueXLExtractor.getRecentlyEditedFiles(project));
        log.info("recentlyEditedFiles:{}", recentlyEditedFiles.length);
        // The limit is fixed from the list size before this pass, so with 15 elements already
        // present at most 5 more are taken. The filter runs lazily and sees elements added earlier
        // in the same pass, so a section reached twice is added once.
        Arrays.stream(recentlyEditedFiles)
                .map(virtualFile -> getPsiElementsSectionInFile(psiManager.findFile(virtualFile)))
                .flatMap(Collection::stream)
                .filter(file -> !classesOfInterest.contains(file))
                .limit(Math.max(MAX_CLASS_NUM_TO_SEARCH - classesOfInterest.size(), 0))
                .forEachOrdered(classesOfInterest::add);

        VirtualFile[] openedActiveFiles = VueXLExtractor.filterOutNonVueFiles(
                VueXLExtractor.getOpenedActivatedFiles(project));
        log.info("openedActiveFiles:{}", openedActiveFiles.length);
        // Opened active files fill whatever slots the recently edited files left.
        Arrays.stream(openedActiveFiles)
                .map(virtualFile -> getPsiElementsSectionInFile(psiManager.findFile(virtualFile)))
                .flatMap(Collection::stream)
                .filter(clazz -> !classesOfInterest.contains(clazz))
                .limit(Math.max(MAX_CLASS_NUM_TO_SEARCH - classesOfInterest.size(), 0))
                .forEachOrdered(classesOfInterest::add);

        // Get other files that are opened but not activated
        VirtualFile[] openedInActiveFiles = VueXLExtractor.filterOutNonVueFiles(
                VueXLExtractor.getOpenedInactiveFiles(project));
        log.info("openedInActiveFiles:{}", openedInActiveFiles.length);
        // Opened inactive files come last and get only the remaining slots, possibly none.
        Arrays.stream(openedInActiveFiles)
                .map(virtualFile -> getPsiElementsSectionInFile(psiManager.findFile(virtualFile)))
                .flatMap(Collection::stream)
                .filter(clazz -> !classesOfInterest.contains(clazz))
                .limit(Math.max(MAX_CLASS_NUM_TO_SEARCH - classesOfInterest.size(), 0))
                .forEachOrdered(classesOfInterest::add);

        return classesOfInterest;
    }

    /**
     * get the html-tags of the given psi file that match the current section, excluding the current element
     * @param file psi file
     * @return a list of html-tag
     */
    public List<PsiElement> getPsiElementsSectionInFile(PsiFile file){
        // The section name and current element come from state held in VueXLExtractor, so they
        // reflect the most recent trigger.
        final String sectionName = VueXLExtractor.getCurrentSection();
        final PsiElement currentElement = VueXLExtractor.getCurrentPsiElement();
        // findFile can yield null for a virtual file with no PSI; such files and empty files give
        // no candidates.
        if(file==null || file.getChildren().length == 0) {
            return new ArrayList<>();
        }
        // Top-level tags are read from the children of the file's first child. A tag is kept when
        // its name equals the current section (for example every "template" tag when editing a
        // template), and the element being edited is excluded by identity.
        PsiElement[] elements = file.getChildren()[0].getChildren();
        return Arrays.stream(elements)
                .filter(element -> element instanceof HtmlStubBasedTagImpl
                        && ((HtmlStubBasedTagImpl) element).getName().equals(sectionName))
                .filter(element -> element != currentElement)
                .collect(Collectors.toList());
    }

    /**
     * return the code snippet <startLine, endLine> of the current code element
     * @param project current trigger project
     * @param psiFile psi file which the current trigger point in
     * @param offset start offset, namely the trigger point offset
     * @return code snippet of current code element and location of current code element in the trigger point file
     */
    public Pair<String, String> extractContextAroundTriggerPoint(Project project, PsiFile psiFile, int offset){
        PsiElement psiElement = VueXLExtractor.getCurrentElement(project, psiFile, offset);

        // Without a document no line numbers can be computed, so the method returns an empty query
        // tagged EXTRACT_NONE.
        Document document = PsiDocumentManager.getInstance(psiFile.getProject()).getDocument(psiFile);
        if (document != null){
            TextRange tr = psiElement.getTextRange();
            int elementStartLineIndex = document.getLineNumber(tr.getStartOffset());
            int elementEndLineIndex = document.getLineNumber(tr.getEndOffset());
            int triggerPointLineIndex = document.getLineNumber(offset);
            // Left is the lowest line to extract above the trigger, right the highest line below
            // it, bounded by the element's start and end lines.
            Pair<Integer, Integer> minAboveAndMaxBelow = VueXLExtractor.calculateRangeOfExtraction(triggerPointLineIndex, elementStartLineIndex, elementEndLineIndex);
            int numberOfAboveContentLines = triggerPointLineIndex - minAboveAndMaxBelow.getLeft();
            int numberOfBelowContentLines = minAboveAndMaxBelow.getRight() - triggerPointLineIndex;

            // The larger side wins, and ties go to Above.
            if(numberOfAboveContentLines >= numberOfBelowContentLines) {
                int startOffset = document.getLineStartOffset(minAboveAndMaxBelow.getLeft());
                int endOffset = document.getLineEndOffset(triggerPointLineIndex);
                // The chosen line span is stored in VueXLExtractor for use outside this class.
                VueXLExtractor.setStartLineOfCurrentFile(minAboveAndMaxBelow.getLeft());
                VueXLExtractor.setEndLineOfCurrentFile(triggerPointLineIndex);
                return Pair.of(document.getText(new TextRange(startOffset, endOffset)), EXTRACT_ABOVE);
            } else {
                int startOffset = document.getLineStartOffset(triggerPointLineIndex);
                int endOffset = document.getLineEndOffset(minAboveAndMaxBelow.getRight());
                VueXLExtractor.setStartLineOfCurrentFile(triggerPointLineIndex);
                VueXLExtractor.setEndLineOfCurrentFile(minAboveAndMaxBelow.getRight());
                return Pair.of(document.getText(new TextRange(startOffset, endOffset)), EXTRACT_BELOW);
            }
        }
        return Pair.of("", EXTRACT_NONE);
    }

    /**
     * Jaccard similarity of two Set
     */
    public double calculateJaccardSimilarity(Set<String> tokenSet1, Set<String> tokenSet2){
        // Both sets are copied, so the callers' token sets are not modified.
        Set<String> union = new HashSet<>(tokenSet1);
        union.addAll(tokenSet2);

        Set<String> intersection = new HashSet<>(tokenSet1);
        intersection.retainAll(tokenSet2);

        // Two empty sets score 0.0 instead of dividing 0 by 0.
        if (union.size() > 0){
            return (double) intersection.size() / union.size();
        }
        return 0.0;
    }

    /**
     * get the window content of the offset-shifted window
     * @param psiElement the current code snippet
     * @param range the current code snippet text range
     * @param offSet shift lines relative to the best match window's line start and line end
     * @return the window content of the offset-shifted window
     */
    public String getWindowContentWithOffset(PsiElement psiElement, TextRange range, int offSet){
        // A shift of 0 skips line arithmetic and returns the window directly.
        if(offSet == 0) {
            return VueXLExtractor.getWindowContent(psiElement, range);
        }
        PsiFile containingFile = psiElement.getContainingFile();
        TextRange classTextRange = psiElement.getTextRange();
        Document fileDocument = PsiDocumentManager.getInstance(
                psiElement.getProject()).getDocument(containingFile);
        if (fileDocument != null) {
            // These bound the shifted window to the lines of the element that contains it.
            int minStartLineNumber = fileDocument.getLineNumber(classTextRange.getStartOffset());
            int maxEndLineNumber = fileDocument.getLineNumber(classTextRange.getEndOffset());
            int startLineNumberBase = fileDocument.getLineNumber(range.getStartOffset());
            int endLineNumberBase = fileDocument.getLineNumber(range.getEndOffset());
            int endLineNumber, startLineNumber;
            if(offSet > 0) {
                endLineNumber = endLineNumberBase + offSet;
                // right bound effect
                if(endLineNumber > maxEndLineNumber) {
                    endLineNumber = maxEndLineNumber;
                    startLineNumber = startLineNumberBase + (endLineNumber - endLineNumberBase);
                } else {
                    startLineNumber = startLineNumberBase + offSet;
                }
            }
            else {
                startLineNumber = startLineNumberBase + offSet;
                // left bound effect
                if(startLineNumber < minStartLineNumber) {
                    startLineNumber = minStartLineNumber;
                    endLineNumber = endLineNumberBase - (startLineNumberBase - startLineNumber);
                } else {
                    endLineNumber = endLineNumberBase + offSet;
                }
            }
            // Line numbers are turned back into document offsets so whole lines are returned.
            int shiftedStartIndex = fileDocument.getLineStartOffset(startLineNumber);
            int shiftedEndIndex = fileDocument.getLineEndOffset(endLineNumber);
            return fileDocument.getText(new TextRange(shiftedStartIndex, shiftedEndIndex));
        }
        return "";
    }
}

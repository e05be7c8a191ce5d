/*
 * Splits the JavaScript or TypeScript code block around the caret into the text before and after
 * it, for fill-in-the-middle completion. getFimSnippet climbs from the leaf at the offset to the
 * nearest function-like or export-assignment ancestor. It widens that to an enclosing variable
 * statement when there is one. splitFimBlock cuts the text at the offset and adds the block's
 * indentation, and cutFimCodeBlock trims the two parts to a shared line budget. An empty pair of
 * texts is returned when no such block is found.
 */
package com.huawei.code.spirit.xl;

import com.huawei.localcore.common.model.FimText;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionDeclaration;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSFunctionProperty;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * class for js/ts FIM feature
 */
public class JsTsFimSupport {

    private static final Logger log = LoggerFactory.getLogger(JsTsFimSupport.class);

    /**
     * Line budget shared by the above and below parts.
     */
    private static final int MAX_FIM_LINE = 40;
    /**
     * Any element of one of these types ends the upward walk, so the nearest matching ancestor of
     * the caret is the one used.
     */
    private static final Class<?>[] scriptFimClass = {
            JSFunction.class, JSFunctionDeclaration.class, JSFunctionExpression.class,
            JSExportAssignment.class, JSFunctionProperty.class};

    /**
     * split fim block into FimAbove and FimBelow
     */
    public static FimText getFimSnippet(PsiFile psiFile, int offset) {
        PsiElement currentElement = psiFile.findElementAt(offset);
        if (currentElement == null) {
            log.info("currentElement is null");
            return new FimText("", "");
        }
        // The leaf itself is checked first, then each parent, until the file is reached.
        while(!(currentElement instanceof PsiFile)) {
            for (Class<?> type : scriptFimClass) {
                if (type.isInstance(currentElement)) {
                    // For code such as "const f = () => {...}", the enclosing variable statement
                    // is used so the declaring part is included. The nearest JSVarStatement
                    // anywhere up to the file counts.
                    PsiElement parent = getParentStatement(currentElement);
                    if (parent != null) {
                        Pair<String, String> result = splitFimBlock(parent, offset);
                        return new FimText(result.getLeft(), result.getRight());
                    } else {
                        Pair<String, String> result = splitFimBlock(currentElement, offset);
                        return new FimText(result.getLeft(), result.getRight());
                    }
                }
            }
            currentElement = currentElement.getParent();
        }
        log.info("not a psi file");
        return new FimText("", "");
    }

    private static PsiElement getParentStatement(PsiElement element) {
        PsiElement parent = element.getParent();
        while (!(parent instanceof JSVarStatement) && !(parent instanceof PsiFile)) {
            parent = parent.getParent();
        }
        if (parent instanceof JSVarStatement) {
            return parent;
        } else {
            return null;
        }
    }

    /**
     * split fim block to fimAbove and fimBelow
     */
    private static Pair<String, String> splitFimBlock(PsiElement element, int offset) {
        if (element == null) {
            log.info("[splitFimBlock]: current element is null!");
            return Pair.of("", "");
        }
        if (!element.getTextRange().contains(offset)) {
            log.info("[splitFimBlock]: offset is out of element range!");
            return Pair.of("", "");
        }
        // Converts the file offset into an index within the block's own text.
        int offsetIndex = offset - element.getTextRange().getStartOffset();
        String blockString = element.getText();
        String aboveText = blockString.substring(0, offsetIndex);
        String belowText = blockString.substring(offsetIndex);
        PsiElement prevSibling = element.getPrevSibling();
        if (prevSibling != null) {
            // The text after the last newline of the previous sibling gives the block's starting
            // column, which is restored on the first line of the above text.
            String indent = extractTrailingSpaces(prevSibling.getText());
            aboveText = indent + aboveText;
        }
        return cutFimCodeBlock(aboveText, belowText);
    }

    public static String extractTrailingSpaces(String content) {
        String trailingSpaces = "";
        if (content.contains("\n")) {
            // Every character after the last newline counts as one space, so a tab becomes a
            // single space. Example: "\n    " gives 4; text with no newline gives "".
            int spaceCount = content.length() - 1 - content.lastIndexOf("\n");
            trailingSpaces = String.join("", Collections.nCopies(spaceCount, " "));
        }

        return trailingSpaces;
    }

    private static Pair<String, String> cutFimCodeBlock(String fimAbove, String fimBelow) {
        // A limit of -1 keeps trailing empty strings, so line counts include a final empty line.
        String[] fimAboveLines = fimAbove.split("\n", -1);
        String[] fimBelowLines = fimBelow.split("\n", -1);
        int fimLineNumber = fimAboveLines.length + fimBelowLines.length;
        // The caret line is split between both parts and counted twice, hence the +1.
        if (fimLineNumber <= MAX_FIM_LINE + 1) {
            return Pair.of(fimAbove, fimBelow);
        }
        int aboveLineNumber, belowLineNumber;
        // Lines are shared in proportion to each side's size, and the smaller share gets one extra
        // line. Example: 60 above and 40 below give 24 above and 16 below, then below becomes 17,
        // keeping the last 24 lines above and the first 17 below.
        aboveLineNumber = MAX_FIM_LINE * fimAboveLines.length / fimLineNumber;
        belowLineNumber = MAX_FIM_LINE - aboveLineNumber;
        if (aboveLineNumber > belowLineNumber) {
            belowLineNumber++;
        } else {
            aboveLineNumber++;
        }
        fimAboveLines = Arrays.copyOfRange(fimAboveLines, Math.max(0, fimAboveLines.length - aboveLineNumber), fimAboveLines.length);
        fimBelowLines = Arrays.copyOfRange(fimBelowLines, 0, Math.min(belowLineNumber, fimBelowLines.length));
        fimAbove = String.join("\n", fimAboveLines);
        fimBelow = String.join("\n", fimBelowLines);
        return Pair.of(fimAbove, fimBelow);
    }

}

// Stand-in for the IntelliJ Platform interface com.intellij.openapi.editor.Document: a text and its
// lines.
package com.intellij.openapi.editor;

import com.intellij.openapi.util.TextRange;

import java.util.ArrayList;
import java.util.List;

public class Document {
    private final String text;
    private final List<Integer> lineStarts = new ArrayList<>(List.of(0));

    public Document(String text) {
        this.text = text;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                lineStarts.add(i + 1);
            }
        }
    }

    public int getLineNumber(int offset) {
        int line = 0;
        while (line + 1 < lineStarts.size() && lineStarts.get(line + 1) <= offset) {
            line++;
        }
        return line;
    }

    public int getLineStartOffset(int line) {
        return lineStarts.get(line);
    }

    /** the line's end, without its '\n' */
    public int getLineEndOffset(int line) {
        return line + 1 < lineStarts.size() ? lineStarts.get(line + 1) - 1 : text.length();
    }

    public String getText(TextRange range) {
        return text.substring(range.getStartOffset(), range.getEndOffset());
    }
}

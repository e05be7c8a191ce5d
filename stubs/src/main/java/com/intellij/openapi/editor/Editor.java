// Stand-in for the IntelliJ Platform interface com.intellij.openapi.editor.Editor: an editor on a
// Document.
package com.intellij.openapi.editor;

public class Editor {
    private final Document document;

    public Editor(Document document) {
        this.document = document;
    }

    public Document getDocument() {
        return document;
    }
}

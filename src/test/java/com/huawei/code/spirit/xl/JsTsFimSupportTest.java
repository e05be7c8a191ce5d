/*
 * Tests fill-in-the-middle snippets, the text before and after the caret inside the enclosing code
 * unit, over hand-placed PSI nodes. The cases cover a const arrow function, for which the whole
 * statement comes back with its leading indentation. They also cover a caret outside every node, a
 * long function trimmed around the caret, and a class method placed with no block of its own.
 */
package com.huawei.code.spirit.xl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.localcore.common.model.FimText;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionDeclaration;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

import org.junit.jupiter.api.Test;

class JsTsFimSupportTest {
    @Test
    void constArrowFunctionGivesItsWholeStatementWithIndent() {
        String text = "function outer() {\n    const add = (a, b) => {\n        return a + b;\n    };\n}\n";
        PsiFile file = new Project().addFile("add.js", text);
        file.place(new JSFunctionDeclaration(), text.trim());
        file.place(new JSBlockStatement(), text.substring(text.indexOf('{'), text.lastIndexOf('}') + 1));
        file.place(new JSVarStatement(), "const add = (a, b) => {\n        return a + b;\n    };");
        file.place(new JSFunctionExpression(true), "(a, b) => {\n        return a + b;\n    }");
        // The arrow function and its body block are placed inside the var statement so that the
        // statement is the outermost unit around the caret.
        file.place(new JSBlockStatement(), "{\n        return a + b;\n    }");

        FimText fim = JsTsFimSupport.getFimSnippet(file, text.indexOf("return"));
        // The above part begins at the start of the const line, so it includes its four-space
        // indent.
        assertEquals("    const add = (a, b) => {\n        ", fim.getFimAbove());
        assertEquals("return a + b;\n    };", fim.getFimBelow());

        // The last offset is the newline after the outer function, and for it both parts are
        // expected to be empty.
        FimText outside = JsTsFimSupport.getFimSnippet(file, text.length() - 1);
        assertEquals("", outside.getFimAbove());
        assertEquals("", outside.getFimBelow());
    }

    @Test
    void longBlockKeepsTheLinesNearestTheCaretInProportion() {
        // 60 lines above the caret and 40 below give 24 and 17
        String text = "function big() {\n" + "    a;\n".repeat(58) + "    b;\n".repeat(39) + "}";
        PsiFile file = new Project().addFile("big.js", text);
        // A single function node spans the whole text with no block node, so the trimming applies
        // to the function itself.
        file.place(new JSFunctionDeclaration(), 0, text.length());

        FimText fim = JsTsFimSupport.getFimSnippet(file, text.indexOf("    b;"));
        // Only the 23 a lines nearest the caret are expected above, and the header line is not
        // among them.
        assertEquals("    a;\n".repeat(23), fim.getFimAbove());
        // Below, 17 b lines are kept, the last with no newline, so the closing brace falls
        // outside.
        assertEquals("    b;\n".repeat(16) + "    b;", fim.getFimBelow());
    }

    @Test
    void classMethodIsABlockOfItsOwn() {
        String text = "class Cart {\n    total() {\n        return 1;\n    }\n}\n";
        PsiFile file = new Project().addFile("cart.js", text);
        file.place(new JSClass("Cart"), text.trim());
        // The method is a plain JSFunction with no block node, and the snippet is expected to stop
        // at its bounds, not at the class's.
        file.place(new JSFunction(), "total() {\n        return 1;\n    }");

        FimText fim = JsTsFimSupport.getFimSnippet(file, text.indexOf("return"));
        assertEquals("    total() {\n        ", fim.getFimAbove());
        assertEquals("return 1;\n    }", fim.getFimBelow());
    }
}

/*
 * Builds a small in-memory project by hand, with two JavaScript files, a library file and three
 * .vue files. It places typed PSI nodes over exact text ranges and binds references to their
 * targets, then runs fill-in-the-middle extraction, cross-file context extraction and Vue local
 * code search, printing each result. All nodes and bindings must exist before any job runs. The
 * cross-file job runs twice around a wait, so the second call reads what the background queue
 * cached after the first. addVueFile is public because the Vue search tests build their files with
 * it.
 */
package com.huawei.code.spirit.example;

import com.huawei.code.spirit.localcodesearch.handler.VueLocalCodeSearchHandler;
import com.huawei.code.spirit.xl.JsTsFimSupport;
import com.huawei.code.spirit.xl.JsTsXLExtractor;
import com.huawei.localcore.common.model.Context;
import com.huawei.localcore.common.model.FimText;
import com.huawei.localcore.common.xl.XlContextFileCache;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSFunctionDeclaration;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.ex.IdeDocumentHistory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.html.HtmlStubBasedTagImpl;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

/**
 * Plays the IDE's part on the stand-in host: sets up a small project as the IDE's parser and
 * editors would have, then runs the three jobs as the plug-in would and prints their results.
 */
public class PluginHostExample {
    /**
     * Every node in utils.js is placed at offsets found by searching this text, so editing it
     * moves or breaks those placements.
     */
    private static final String UTILS = "export function formatDate(date) {\n"
            + "    return date.toISOString().slice(0, 10);\n"
            + "}\n\n"
            + "export class DateFormatter {\n"
            + "    constructor(locale) {\n        this.locale = locale;\n    }\n"
            + "    format(date) {\n        return date.toLocaleDateString(this.locale);\n    }\n"
            + "}\n\n"
            + "export const addDays = (date, days) => new Date(date.getTime() + days * 86400000);\n";

    /**
     * The call sites that bind looks up are written so that each search string matches the call
     * and never the import line.
     */
    private static final String MAIN = "import { formatDate, DateFormatter, addDays } from './utils';\n"
            + "import { dayjs } from 'dayjs';\n\n"
            + "export function nextWeekLabel(today) {\n"
            + "    const formatter = new DateFormatter('en-US');\n"
            + "    const next = addDays(dayjs(today), 7);\n"
            + "    return formatter.format(next) + ' / ' + formatDate(next);\n"
            + "}\n";

    /**
     * Runs the three jobs.
     */
    public static void main(String[] args) throws InterruptedException {
        Project project = new Project();
        PsiFile utils = project.addFile("utils.js", UTILS);
        // The first "}\n" in UTILS closes formatDate, because its body holds no brace, so adding
        // one to its index keeps the closing brace inside the range.
        JSFunctionDeclaration formatDate = utils.place(new JSFunctionDeclaration(), UTILS.substring(0, UTILS.indexOf("}\n") + 1));
        utils.place(new JSBlockStatement(), UTILS.substring(UTILS.indexOf('{'), UTILS.indexOf("}\n") + 1));
        // The range runs from "class" to the last "}\n", which closes DateFormatter because the
        // addDays line ends in ");\n" instead.
        JSClass formatter = utils.place(new JSClass("DateFormatter"), UTILS.substring(UTILS.indexOf("class"), UTILS.lastIndexOf("}\n") + 1));
        for (String method : List.of("constructor(locale) {", "format(date) {")) {
            int start = UTILS.indexOf(method);
            // Adding five, the length of "    }", puts end just past the method's own closing
            // brace; this holds only because neither method body contains a nested brace.
            int end = UTILS.indexOf("    }", start) + 5;
            utils.place(new JSFunctionExpression(false), start, end);
            // The block starts at the header's last character, its '{'; for "constructor(locale)
            // {", 21 characters long, that is start + 20.
            utils.place(new JSBlockStatement(), start + method.length() - 1, end);
        }
        // This exact text must occur in UTILS, because the node is placed by searching for it.
        JSFunctionExpression addDays = utils.place(new JSFunctionExpression(true), "(date, days) => new Date(date.getTime() + days * 86400000)");
        // JsTsXLExtractorTest expects a target in a library file to give no context, so dayjs is
        // not expected among the printed contexts.
        PsiFile library = project.addLibraryFile("dayjs.js", "export function dayjs(input) { return new Date(input); }\n");
        PsiElement dayjs = library.place(new JSFunctionDeclaration(), library.getText().trim());

        PsiFile main = project.addFile("main.js", MAIN);
        // The function runs from its declaration to the end of MAIN, and its block from the brace
        // before the first const.
        main.place(new JSFunctionDeclaration(), MAIN.substring(MAIN.indexOf("export function nextWeekLabel")));
        main.place(new JSBlockStatement(), MAIN.substring(MAIN.indexOf("{\n    const")));
        // This statement holds the caret used for the FIM snippet below.
        main.place(new JSVarStatement(), "const next = addDays(dayjs(today), 7);");
        // "DateFormatter('" matches only after new, because the import line has "DateFormatter,"
        // with no parenthesis.
        bind(main, "DateFormatter('", formatter);
        bind(main, "addDays(dayjs", addDays);
        bind(main, "dayjs(today", dayjs);
        bind(main, "formatDate(next", formatDate);

        // The caret sits at the addDays call inside the const statement placed above.
        FimText fim = JsTsFimSupport.getFimSnippet(main, MAIN.indexOf("addDays(dayjs"));
        System.out.println("== FIM above the caret ==\n" + fim.getFimAbove() + "\n== FIM below the caret ==\n" + fim.getFimBelow());

        // A single cache is passed to both calls so that the second one can see what the
        // background queue stored after the first.
        XlContextFileCache cache = new XlContextFileCache();
        JsTsXLExtractor extractor = new JsTsXLExtractor();
        printContexts("resolved now", extractor.getContextInProject(project, main, 0, cache));
        // Polls every 10 ms for at most 200 rounds, roughly two seconds, until formatDate's target
        // is cached; it gives up silently after that.
        for (int wait = 0; wait < 200 && !cache.checkContains(findReference(main, "formatDate")); wait++) {
            Thread.sleep(10);
        }
        printContexts("from the cache the background queue filled", extractor.getContextInProject(project, main, 0, cache));

        PsiFile todoList = addVueFile(project, "TodoList.vue", "<ul><li v-for=\"todo in todos\">{{ todo.title }}</li></ul>",
                "export default {\n  methods: {\n    addTodo(title) {\n      this.todos.push({ title, done: false, due: formatDate(new Date()) });\n    }\n  }\n}",
                "ul { padding: 0; }");
        // The script's formatDate call is bound to the utils.js function, which makes it a
        // reference to an element in another file.
        bind(todoList, "formatDate(new", formatDate);
        PsiFile todoItem = addVueFile(project, "TodoItem.vue", "<li :class=\"{ done: todo.done }\">{{ todo.title }}</li>",
                "export default {\n  props: ['todo'],\n  methods: {\n    toggle() {\n      this.todo.done = !this.todo.done;\n    }\n  }\n}",
                ".done { text-decoration: line-through; }");
        PsiFile userCard = addVueFile(project, "UserCard.vue", "<div>{{ user.name }}</div>",
                "export default {\n  props: ['user']\n}", "div { margin: 4px; }");
        IdeDocumentHistory.getInstance(project).recordChange(todoItem.getVirtualFile());
        FileEditorManager.getInstance(project).openFile(userCard.getVirtualFile(), false);
        FileEditorManager.getInstance(project).openFile(todoList.getVirtualFile(), true);
        Editor editor = new Editor(PsiDocumentManager.getInstance(project).getDocument(todoList));
        // The caret lies in the script section, so the search works from that section's tokens.
        int caret = todoList.getText().indexOf("this.todos.push");
        System.out.println("== Vue local code search: best window ==\n"
                + new VueLocalCodeSearchHandler().doSearch(project, editor, caret));
    }

    /**
     * Adds a .vue file of the three sections and places its document node and top-level tags.
     *
     * @return the file
     */
    public static PsiFile addVueFile(Project project, String name, String template, String script, String style) {
        // Each tag sits on its own line around its content, so the section boundaries fall on line
        // starts.
        String text = "<template>\n" + template + "\n</template>\n<script>\n" + script + "\n</script>\n<style>\n"
                + style + "\n</style>\n";
        PsiFile file = project.addFile(name, text);
        // getCurrentElement looks for the tags among the children of the file's first child, so
        // this whole-text node is placed before the tags.
        file.place(new PsiElement(), 0, text.length());
        for (String tag : List.of("template", "script", "style")) {
            int start = text.indexOf("<" + tag + ">");
            // The end adds tag.length() + 3 to cover "</", the name and ">"; for "style" that is
            // 8, the length of "</style>".
            file.place(new HtmlStubBasedTagImpl(tag), start, text.indexOf("</" + tag + ">") + tag.length() + 3);
        }
        return file;
    }

    private static void bind(PsiFile file, String at, PsiElement target) {
        int start = file.getText().indexOf(at);
        // The reference covers only the text before the first non-word character, so
        // "DateFormatter('" gives "DateFormatter", and place returns the node so that bind can
        // follow.
        file.place(new JSReferenceExpression(), start, start + at.split("\\W")[0].length()).bind(target);
    }

    private static JSReferenceExpression findReference(PsiFile file, String text) {
        // Returns the first reference whose text equals the given text, and throws
        // NoSuchElementException when there is none.
        return PsiTreeUtil.findChildrenOfType(file, JSReferenceExpression.class).stream()
                .filter(reference -> reference.getText().equals(text)).findFirst().orElseThrow();
    }

    private static void printContexts(String title, List<Pair<Context, List<String>>> contexts) {
        System.out.println("== Cross-file contexts, " + title + " ==");
        // An empty class name marks a function context, and each extra signature line is indented
        // under its heading.
        contexts.forEach(pair -> System.out.println((pair.first.getClassName().isEmpty() ? "function" : "class "
                + pair.first.getClassName()) + ":\n    " + pair.first.getSignatures().trim().replace("\n", "\n    ")));
    }
}

/*
 * Tests completion, completion resolve, on-type formatting and document/range formatting against
 * one server. Its project holds the package pkg and other.py, and the interpreter is
 * /usr/bin/python3. Most completion tests open a fresh copy of MAIN with its two X placeholders
 * filled, and all positions refer to MAIN's line layout. The version counter gives both fresh file
 * names and increasing document versions. Tests that change the configuration pass
 * pythonExecutable again, because each configure call replaces the whole pydev settings map.
 */
package org.python.pydev.pydev_lsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionParams;
import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DocumentFormattingParams;
import org.eclipse.lsp4j.DocumentOnTypeFormattingParams;
import org.eclipse.lsp4j.DocumentRangeFormattingParams;
import org.eclipse.lsp4j.FormattingOptions;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Completion and its resolve, on-type formatting and formatting, on one server whose
 * interpreter is Debian's python3 (it has black).
 */
public class CompletionFormattingIT {

    private static ServerHarness h;
    /**
     * The counter only ever grows, so file names opened by different tests never clash. Each
     * didChange also gets a version above every earlier one.
     */
    private static int version = 1;

    /**
     * Lines: 0–1 are the imports, 4 is class Local, 5 is def meth, 7 is the method's X (column 8),
     * 10 is def f, 11 is loc = 1, and 12 is f's X (column 4).
     */
    private static final String MAIN = "import pkg.mod\nfrom pkg import mod as m\n\n\nclass Local:\n"
            + "    def meth(self, q):\n        self.value = q\n        X\n\n\ndef f(p1, p2):\n    loc = 1\n    X\n";

    @BeforeClass
    public static void start() throws Exception {
        h = new ServerHarness();
        write("pkg/__init__.py", "");
        // Thing.__init__ takes size, which is the argument proposed after "m.Thing(".
        write("pkg/mod.py", "def helper(a, b=2):\n    '''Helps.'''\n    return a\n\n\nclass Thing:\n"
                + "    def __init__(self, size):\n        self.size = size\n");
        write("other.py", "def far_away(x):\n    return x\n");
        h.initialize();
        // The map given here is the whole pydev section. Later configure calls repeat
        // pythonExecutable so that it is not lost.
        configure(Map.of("pythonExecutable", "/usr/bin/python3"));
    }

    @AfterClass
    public static void stop() throws Exception {
        h.close();
    }

    private static void write(String path, String contents) throws Exception {
        File f = new File(h.root, path);
        // This creates pkg before pkg/__init__.py is written into it.
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), contents);
    }

    private static void configure(Map<String, Object> pydev) {
        h.server.getWorkspaceService()
                .didChangeConfiguration(new DidChangeConfigurationParams(Map.of("python", Map.of("pydev", pydev))));
    }

    /**
     * Opens a new module with MAIN, its two X replaced.
     */
    private static String openMain(String inMeth, String inF) throws Exception {
        // The first replaceFirst fills the method body and the second fills f. MAIN has no other
        // X.
        return h.open("main" + version++ + ".py", MAIN.replaceFirst("X", inMeth).replaceFirst("X", inF));
    }

    private static void setText(String uri, String text) {
        // A change event with no range replaces the whole document with text.
        h.server.getTextDocumentService().didChange(new DidChangeTextDocumentParams(
                new VersionedTextDocumentIdentifier(uri, version++),
                List.of(new TextDocumentContentChangeEvent(text))));
    }

    /**
     * The items at the position, once one has the label (they are computed from files on disk too).
     */
    private static List<CompletionItem> complete(String uri, int line, int ch, String label) throws Exception {
        // The call is repeated for up to 30 s until an item with the label appears. The checked
        // exception is rethrown unchecked because the lambda cannot throw it.
        return ServerHarness.waitFor(label, 30000, () -> {
            try {
                List<CompletionItem> items = h.server.getTextDocumentService()
                        .completion(new CompletionParams(new TextDocumentIdentifier(uri), new Position(line, ch)))
                        .get(60, TimeUnit.SECONDS).getLeft();
                return items.stream().anyMatch(i -> i.getLabel().equals(label)) ? items : null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    private static CompletionItem item(List<CompletionItem> items, String label) {
        // If the label is missing, get() throws NoSuchElementException.
        return items.stream().filter(i -> i.getLabel().equals(label)).findFirst().get();
    }

    private static CompletionItem resolve(CompletionItem item) throws Exception {
        return h.server.getTextDocumentService().resolveCompletionItem(item).get(60, TimeUnit.SECONDS);
    }

    @Test
    public void completesVisibleNamesCallsAndTemplates() throws Exception {
        String uri = openMain("pass", "");
        List<CompletionItem> items = complete(uri, 12, 4, "loc");
        List<String> labels = items.stream().map(CompletionItem::getLabel).collect(Collectors.toList());
        assertTrue(labels.toString(), labels.containsAll(List.of("p1", "p2", "Local", "m", "pkg", "def", "for")));
        // The names of the method and of the class body are not seen from f.
        assertFalse(labels.contains("q") || labels.contains("value") || labels.contains("main"));
        // A call proposal inserts a snippet with one numbered tabstop per parameter, and $0 sits
        // before the closing parenthesis.
        assertEquals("f(${1:p1}, ${2:p2}$0)", item(items, "f(p1, p2)").getInsertText());
        CompletionItem template = resolve(item(items, "def"));
        assertEquals("def ${1|name|}(${2|params|}):\n        $0", template.getInsertText());
    }

    @Test
    public void completesModuleMembersCallArgumentsAndResolvesDocstrings() throws Exception {
        String uri = openMain("pass", "pkg.mod.");
        // "    pkg.mod." is 12 characters, so column 12 is right after the dot.
        List<CompletionItem> items = complete(uri, 12, 12, "helper(a, b)");
        assertTrue(items.stream().anyMatch(i -> i.getLabel().equals("Thing")));
        assertEquals("Helps.", resolve(item(items, "helper(a, b)")).getDocumentation().getLeft());
        // After "(" only the arguments (of __init__ without self for a class).
        setText(uri, MAIN.replaceFirst("X", "pass").replaceFirst("X", "m.Thing("));
        assertEquals("${1:size}$0", complete(uri, 12, 12, "Thing(size)").get(0).getInsertText());
        // The members of an interpreter's module.
        String os = h.open("useos.py", "import os\nos.make");
        String makedirs = "makedirs(name, mode, exist_ok)";
        assertEquals("makedirs(${1:name}, ${2:mode}, ${3:exist_ok}$0)",
                item(complete(os, 1, 7, makedirs), makedirs).getInsertText());
    }

    @Test
    public void completesSelfMembersInAMethod() throws Exception {
        String uri = openMain("self.", "pass");
        List<CompletionItem> items = complete(uri, 7, 13, "value");
        assertEquals("meth(${1:q}$0)", item(items, "meth(q)").getInsertText());
    }

    @Test
    public void proposesNamesOfOtherModulesWithTheirImport() throws Exception {
        String uri = openMain("pass", "far");
        CompletionItem far = item(complete(uri, 12, 7, "far_away - other *"), "far_away - other *");
        assertEquals("far_away", far.getInsertText());
        TextEdit edit = far.getAdditionalTextEdits().get(0);
        assertEquals("from other import far_away\n", edit.getNewText());
        assertEquals(new Position(2, 0), edit.getRange().getStart());
        // With local imports, at the top of the def's body.
        configure(Map.of("pythonExecutable", "/usr/bin/python3", "preferredImportLocation", "topOfMethod"));
        edit = item(complete(uri, 12, 7, "far_away - other *"), "far_away - other *").getAdditionalTextEdits().get(0);
        // The default is restored before the asserts, so a failing assert does not leave
        // topOfMethod set for other tests.
        configure(Map.of("pythonExecutable", "/usr/bin/python3"));
        assertEquals("    from other import far_away\n", edit.getNewText());
        assertEquals(new Position(11, 0), edit.getRange().getStart());
    }

    private static List<? extends TextEdit> onType(String text, int line, int ch, String typed) throws Exception {
        String uri = h.open("ontype" + version++ + ".py", text);
        return h.server.getTextDocumentService().onTypeFormatting(new DocumentOnTypeFormattingParams(
                new TextDocumentIdentifier(uri), new FormattingOptions(4, true), new Position(line, ch), typed))
                .get(60, TimeUnit.SECONDS);
    }

    private static String texts(List<? extends TextEdit> edits) {
        // Each edit shows as startColumn:newText, joined by commas. For example, "10:self,11::"
        // means self is inserted at column 10 and ":" at column 11.
        return edits.stream().map(e -> e.getRange().getStart().getCharacter() + ":" + e.getNewText())
                .collect(Collectors.joining(","));
    }

    @Test
    public void openParenCompletesTheDefSignature() throws Exception {
        // "    def m(" puts the cursor at column 10. self goes inside the parentheses, and the
        // colon goes after ")" at 11. A top-level def gets only the colon, and a classmethod gets
        // cls.
        assertEquals("10:self,11::", texts(onType("class A:\n    def m()\n", 1, 10, "(")));
        assertEquals("7::", texts(onType("def f()\n", 0, 6, "(")));
        assertEquals("10:cls,11::", texts(onType("class A:\n    @classmethod\n    def m()\n", 2, 10, "(")));
    }

    @Test
    public void elseAndElifDedentToTheirStatement() throws Exception {
        List<? extends TextEdit> edits = onType("if a:\n    pass\n    else:\n", 2, 9, ":");
        assertEquals(new Range(new Position(2, 0), new Position(2, 4)), edits.get(0).getRange());
        assertEquals("", edits.get(0).getNewText());
        // finally after try/except also dedents, and so does elif followed by a space: each gives
        // exactly one edit.
        assertEquals(1, onType("try:\n    pass\nexcept E:\n    pass\n    finally:\n", 4, 12, ":").size());
        assertEquals(1, onType("if a:\n    pass\n    elif \n", 2, 9, " ").size());
        // An else that already lines up with an if has nothing to dedent.
        assertTrue(onType("if a:\n    if b:\n        pass\n    else:\n", 3, 9, ":").isEmpty());
    }

    private static List<? extends TextEdit> format(String uri) throws Exception {
        return h.server.getTextDocumentService().formatting(
                new DocumentFormattingParams(new TextDocumentIdentifier(uri), new FormattingOptions(4, true)))
                .get(60, TimeUnit.SECONDS);
    }

    @Test
    public void pydevfFormatsTheDocument() throws Exception {
        // Expected output: trailing spaces are removed, a space is added after commas and around
        // binary operators but not after unary minus, the string literal is left untouched, and
        // two blank lines surround each top-level def and class.
        configure(Map.of("pythonExecutable", "/usr/bin/python3", "formatter", "pydevf"));
        String uri = h.open("fmt" + version++ + ".py",
                "import os\ndef f(a,b = 1):   \n    x=a+b*-2\n    s = 'a,b=c'\n    return x\nclass A:\n    pass\n");
        assertEquals("import os\n\n\ndef f(a, b = 1):\n    x = a + b * -2\n    s = 'a,b=c'\n    return x\n\n\n"
                + "class A:\n    pass\n", format(uri).get(0).getNewText());
        configure(Map.of("pythonExecutable", "/usr/bin/python3", "format", Map.of("manageBlankLines", false)));
        // "import os\n" is 10 characters and "def f(a, b = 1):\n" is 17, so the first 27
        // characters show that no blank lines were inserted when manageBlankLines is false.
        assertEquals("import os\ndef f(a, b = 1):\n", format(uri).get(0).getNewText().substring(0, 27));
    }

    @Test
    public void blackFormatsARangeThroughTheInterpreter() throws Exception {
        configure(Map.of("pythonExecutable", "/usr/bin/python3", "formatter", "black"));
        String uri = h.open("black" + version++ + ".py", "def f(a):\n    x=[a,1]\n    return x\n");
        // The request is repeated for up to 30 s while it returns no edits, and only a non-empty
        // result is kept.
        List<? extends TextEdit> edits = ServerHarness.waitFor("black", 30000, () -> {
            try {
                List<? extends TextEdit> e = h.server.getTextDocumentService()
                        .rangeFormatting(new DocumentRangeFormattingParams(new TextDocumentIdentifier(uri),
                                new FormattingOptions(4, true), new Range(new Position(1, 0), new Position(1, 3))))
                        .get(60, TimeUnit.SECONDS);
                return e.isEmpty() ? null : e;
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        assertEquals("    x = [a, 1]\n", edits.get(0).getNewText());
        assertEquals(new Range(new Position(1, 0), new Position(2, 0)), edits.get(0).getRange());
        // Code black cannot parse is left as it is.
        assertTrue(format(h.open("bad" + version++ + ".py", "def f(:\n    x=1\n")).isEmpty());
    }
}

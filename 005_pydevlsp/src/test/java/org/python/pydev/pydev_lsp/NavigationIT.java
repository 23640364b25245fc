/*
 * Builds small Python projects in the harness root, opens modules through the harness and queries
 * definition, references, document symbols, code lenses, workspace symbols and the next and
 * previous definition commands. Positions are worked out from the source text with pos, and
 * answers are turned into "path:line:col" or "name/container" strings so that whole results
 * compare as lists. The server sets up the project in the background after configuration, so the
 * first query of most tests polls with until, and later queries assert directly. The navigation
 * commands answer by asking the client to show a document, so navigate reads the selection of the
 * newest shown document.
 */
package org.python.pydev.pydev_lsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.CodeLens;
import org.eclipse.lsp4j.CodeLensParams;
import org.eclipse.lsp4j.DefinitionParams;
import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DocumentSymbol;
import org.eclipse.lsp4j.DocumentSymbolParams;
import org.eclipse.lsp4j.ExecuteCommandParams;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.ReferenceContext;
import org.eclipse.lsp4j.ReferenceParams;
import org.eclipse.lsp4j.ShowDocumentParams;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.WorkspaceSymbol;
import org.eclipse.lsp4j.WorkspaceSymbolParams;
import org.junit.Test;

import com.google.gson.JsonObject;

/**
 * Definition, references, document symbols, code lenses, workspace symbols and navigation between
 * definitions, on small projects.
 */
public class NavigationIT {

    private static final String UTIL = "LIMIT = 3\n\n\ndef helper(a, b):\n    return a + b\n";

    /**
     * Initializes the server and then sets python3 as the interpreter; the caller closes the
     * harness.
     */
    private static ServerHarness start() throws Exception {
        ServerHarness h = new ServerHarness();
        h.initialize();
        h.server.getWorkspaceService().didChangeConfiguration(new DidChangeConfigurationParams(
                Map.of("python", Map.of("pydev", Map.of("pythonExecutable", "python3")))));
        return h;
    }

    /**
     * Creates the parent folders so that paths such as pkg/base.py work; the file is only written
     * to disk, not opened.
     */
    private static void write(ServerHarness h, String path, String contents) throws Exception {
        File f = new File(h.root, path);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), contents);
    }

    /**
     * The position of the needle in the text, moved by delta characters.
     */
    private static Position pos(String text, String needle, int delta) {
        int i = text.indexOf(needle) + delta;
        int line = (int) text.substring(0, i).chars().filter(c -> c == '\n').count();
        return new Position(line, i - text.lastIndexOf('\n', i - 1) - 1);
    }

    /**
     * path:line:col of the start of each location (path relative to the root).
     */
    private static List<String> where(ServerHarness h, List<? extends Location> locations) {
        // Lines and columns are 0-based, as LSP sends them.
        return locations.stream().map(l -> h.root.toPath().relativize(Paths.get(URI.create(l.getUri()))) + ":"
                + l.getRange().getStart().getLine() + ":" + l.getRange().getStart().getCharacter())
                .collect(Collectors.toList());
    }

    private static Range r(int startLine, int startCol, int endLine, int endCol) {
        return new Range(new Position(startLine, startCol), new Position(endLine, endCol));
    }

    /**
     * Polls until the check holds (the project is configured in the background).
     */
    private static void until(String what, Callable<Boolean> check) throws InterruptedException {
        // The wait ends when the supplier gives a non-null value, so a passing check returns ""
        // and a failing one null; exceptions from the check are rethrown unchecked.
        ServerHarness.waitFor(what, 60000, () -> {
            try {
                return check.call() ? "" : null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Takes the Location list side of the Either answer.
     */
    private static List<String> def(ServerHarness h, String uri, Position p) throws Exception {
        return where(h, h.server.getTextDocumentService()
                .definition(new DefinitionParams(new TextDocumentIdentifier(uri), p)).get(60, TimeUnit.SECONDS)
                .getLeft());
    }

    /**
     * The declaration flag decides whether the definition itself is among the results.
     */
    private static List<String> refs(ServerHarness h, String uri, Position p, boolean declaration) throws Exception {
        return where(h, h.server.getTextDocumentService()
                .references(new ReferenceParams(new TextDocumentIdentifier(uri), p, new ReferenceContext(declaration)))
                .get(60, TimeUnit.SECONDS));
    }

    /**
     * The workspace symbols under the root, as name/container (the client reads the answer as
     * WorkspaceSymbols).
     */
    private static List<String> symbols(ServerHarness h, String query) throws Exception {
        // Reads the WorkspaceSymbol side of the answer and the Location side of each symbol's
        // location; symbols outside the root are dropped, and a module has an empty container,
        // giving "name/".
        List<String> ret = new ArrayList<>();
        for (WorkspaceSymbol s : h.server.getWorkspaceService().symbol(new WorkspaceSymbolParams(query))
                .get(60, TimeUnit.SECONDS).getRight()) {
            if (Paths.get(URI.create(s.getLocation().getLeft().getUri())).startsWith(h.root.getPath())) {
                ret.add(s.getName() + "/" + s.getContainerName());
            }
        }
        return ret;
    }

    @Test
    public void definitionInModuleAndInImportedModule() throws Exception {
        try (ServerHarness h = start()) {
            write(h, "util.py", UTIL);
            String main = "from util import helper\n\n\ndef run(x):\n    total = helper(x, 2)\n"
                    + "    return total + missing\n";
            String uri = h.open("main.py", main);
            until("imported definition", () -> def(h, uri, pos(main, "helper(x", 1)).equals(List.of("util.py:3:4")));
            assertEquals(List.of("main.py:4:4"), def(h, uri, pos(main, "total +", 2)));
            assertEquals(List.of(), def(h, uri, pos(main, "missing", 2)));
        }
    }

    @Test
    public void definitionFollowsScopesAndImports() throws Exception {
        try (ServerHarness h = start()) {
            write(h, "util.py", UTIL);
            write(h, "pkg/__init__.py", "");
            write(h, "pkg/base.py", "class Base:\n    pass\n");
            String shapes = "from .base import Base\n\n\nclass Circle(Base):\n    pass\n";
            String shapesUri = h.open("pkg/shapes.py", shapes);
            String main = "import util\nimport os\nfrom pkg import shapes as sh\n\n\ndef a(x):\n    n = 1\n"
                    + "    return n + x\n\n\ndef b():\n    n = 2\n    return n + util.LIMIT + sh.Circle\n";
            String uri = h.open("main.py", main);
            until("module attribute", () -> def(h, uri, pos(main, "LIMIT", 1)).equals(List.of("util.py:0:0")));
            assertEquals(List.of("main.py:6:4"), def(h, uri, pos(main, "n + x", 0)));
            assertEquals(List.of("main.py:11:4"), def(h, uri, pos(main, "n + util", 0)));
            assertEquals(List.of("main.py:5:6"), def(h, uri, pos(main, "x\n", 0)));
            assertEquals(List.of("pkg/shapes.py:3:6"), def(h, uri, pos(main, "Circle", 1)));
            assertEquals(List.of("pkg/base.py:0:6"), def(h, shapesUri, pos(shapes, "(Base", 1)));
            List<String> os = def(h, uri, pos(main, "os", 1));
            // os resolves into the interpreter's os.py; only the end of the path is checked, since
            // its folder depends on the machine.
            assertTrue(os.toString(), os.size() == 1 && os.get(0).endsWith("os.py:0:0"));
            // A use through the package-qualified module name is a reference too.
            write(h, "app.py", "import pkg.shapes\npkg.shapes.Circle()\n");
            // In "pkg.shapes.Circle()" the prefix "pkg.shapes." is 11 characters, so the use of
            // Circle starts at column 11.
            assertTrue(refs(h, shapesUri, pos(shapes, "Circle", 1), true).contains("app.py:1:11"));
        }
    }

    @Test
    public void referencesInTheProjectsModules() throws Exception {
        try (ServerHarness h = start()) {
            String util = UTIL + "\n\ndef c():\n    a = 1\n    return a\n";
            write(h, "main.py", "from util import helper\nhelper(1, 2)\n");
            write(h, "other.py", "import util\nutil.helper(3, 4)\n");
            String uri = h.open("util.py", util);
            // The lists are compared in order: the definition first, then main.py's import (column
            // 17) and call, then other.py's call after "util." (column 5).
            List<String> expected = List.of("util.py:3:4", "main.py:0:17", "main.py:1:0", "other.py:1:5");
            until("references in three modules", () -> refs(h, uri, pos(util, "helper", 1), true).equals(expected));
            // Without the declaration, only the three uses are left.
            assertEquals(expected.subList(1, 4), refs(h, uri, pos(util, "helper", 1), false));
            // A local's uses stay in its def (the parameter a of helper is another name).
            assertEquals(List.of("util.py:8:4", "util.py:9:11"), refs(h, uri, pos(util, "a = 1", 0), true));
        }
    }

    @Test
    public void documentSymbolsNestClassesAndMethods() throws Exception {
        try (ServerHarness h = start()) {
            String text = "class Outer:\n    class Inner:\n        def deep(self):\n            pass\n\n"
                    + "    def method(self):\n        pass\n\n\ndef func():\n    pass\n";
            String uri = h.open("shapes.py", text);
            List<DocumentSymbol> top = h.server.getTextDocumentService()
                    .documentSymbol(new DocumentSymbolParams(new TextDocumentIdentifier(uri)))
                    .get(60, TimeUnit.SECONDS).stream().map(e -> e.getRight()).collect(Collectors.toList());
            assertEquals(List.of("Outer", "func"), names(top));
            DocumentSymbol outer = top.get(0);
            assertEquals(r(0, 0, 7, 0), outer.getRange());
            assertEquals(r(0, 6, 0, 11), outer.getSelectionRange());
            assertEquals(List.of("Inner", "method"), names(outer.getChildren()));
            DocumentSymbol inner = outer.getChildren().get(0);
            // Inner's name starts at column 10, after four blanks and "class ".
            assertEquals(r(1, 10, 1, 15), inner.getSelectionRange());
            assertEquals("deep", inner.getChildren().get(0).getName());
        }
    }

    private static List<String> names(List<DocumentSymbol> symbols) {
        return symbols.stream().map(DocumentSymbol::getName).collect(Collectors.toList());
    }

    @Test
    public void codeLensesRunAndDebugEachTest() throws Exception {
        try (ServerHarness h = start()) {
            String uri = h.open("test_x.py", "import unittest\n\n\nclass TestA(unittest.TestCase):\n"
                    + "    def test_one(self):\n        pass\n\n\ndef test_free():\n    assert True\n");
            List<? extends CodeLens> lenses = h.server.getTextDocumentService()
                    .codeLens(new CodeLensParams(new TextDocumentIdentifier(uri))).get(60, TimeUnit.SECONDS);
            assertEquals(List.of("pydev.runTest TestA.test_one 4", "pydev.debugTest TestA.test_one 4",
                    "pydev.runTest test_free 8", "pydev.debugTest test_free 8"), lenses.stream().map(l -> {
                        // The first command argument is a JSON object holding the uri, the file
                        // path and the test name.
                        JsonObject test = (JsonObject) l.getCommand().getArguments().get(0);
                        assertEquals(uri, test.get("uri").getAsString());
                        assertEquals(new File(h.root, "test_x.py").getPath(), test.get("path").getAsString());
                        return l.getCommand().getCommand() + " " + test.get("name").getAsString() + " "
                                + l.getRange().getStart().getLine();
                    }).collect(Collectors.toList()));
        }
    }

    @Test
    public void workspaceSymbolsRankNamesAndModules() throws Exception {
        try (ServerHarness h = start()) {
            write(h, "util.py", UTIL + "\n\nclass Shape:\n    def area(self):\n        pass\n");
            write(h, "pkg/__init__.py", "");
            write(h, "pkg/shapes.py", "class Circle:\n    def area(self):\n        pass\n");
            write(h, "areas_shapes.py", "");
            write(h, "areas_shapes2.py", "");
            // Polls until the project's symbols are indexed.
            until("project symbols", () -> !symbols(h, "hel").isEmpty());
            assertEquals("helper/util", symbols(h, "hel").get(0));
            // Text after the blank matches the container; names that tie compare their containers.
            assertEquals(List.of("area/pkg.shapes.Circle", "areas_shapes/", "areas_shapes2/"),
                    symbols(h, "area shapes"));
            // A dotted query matches the module's full name.
            assertEquals("pkg.shapes/", symbols(h, "pkg.sha").get(0));
        }
    }

    @Test
    public void workspaceSymbolsFollowTheActiveEditorAndTheFiles() throws Exception {
        try (ServerHarness h = start()) {
            String main = h.open("main.py", "def in_main():\n    pass\n");
            // The pyproject.toml makes other-proj a project of its own, whose symbols are not
            // found while main.py is the active editor.
            write(h, "other-proj/pyproject.toml", "[project]\nname = 'other'\n");
            String lib = h.open("other-proj/lib.py", "def only_other():\n    pass\n");
            until("default project", () -> !symbols(h, "in_main").isEmpty());
            assertEquals(List.of(), symbols(h, "only_other"));
            // This custom notification carries the uri of the editor that became active; workspace
            // symbols then come only from that editor's project.
            h.launcher.getRemoteEndpoint().notify("changeActivePythonTextEditor", lib);
            until("other project", () -> !symbols(h, "only_other").isEmpty());
            assertEquals(List.of("only_other/lib"), symbols(h, "only_other"));
            assertEquals(List.of(), symbols(h, "in_main"));
            h.launcher.getRemoteEndpoint().notify("changeActivePythonTextEditor", main);
            // A file written after switching back is found at once, without polling, and is no
            // longer found once deleted.
            write(h, "fresh.py", "def fresh_func():\n    pass\n");
            assertEquals(List.of("fresh_func/fresh"), symbols(h, "fresh_func"));
            assertTrue(new File(h.root, "fresh.py").delete());
            assertEquals(List.of(), symbols(h, "fresh_func"));
        }
    }

    /**
     * An empty selection at column 0 of the line, under the keys the navigation commands read.
     */
    private static Map<String, Object> at(String uri, int line) {
        return Map.of("uri", uri, "startLine", line, "startCol", 0, "endLine", line, "endCol", 0);
    }

    private static Range navigate(ServerHarness h, String command, Map<String, Object> args) throws Exception {
        // The count taken first shows whether the command opened a document; null means the
        // selection did not move.
        int before = h.client.shownDocuments.size();
        h.server.getWorkspaceService().executeCommand(new ExecuteCommandParams(command, List.of(args)))
                .get(60, TimeUnit.SECONDS);
        List<ShowDocumentParams> shown = h.client.shownDocuments;
        return shown.size() == before ? null : shown.get(shown.size() - 1).getSelection();
    }

    @Test
    public void nextAndPreviousMethodMoveTheSelection() throws Exception {
        try (ServerHarness h = start()) {
            String uri = h.open("m.py", "import os\n\n\ndef first():\n    pass\n\n\nclass Second:\n"
                    + "    def third(self):\n        pass\n");
            String next = "pydev.editor.nextMethodOrClass.internal";
            String prev = "pydev.editor.prevMethodOrClass.internal";
            assertEquals(r(7, 6, 7, 12), navigate(h, next, at(uri, 5)));
            assertEquals(r(3, 4, 3, 9), navigate(h, prev, at(uri, 5)));
            // Past the last definition: the end of the document; before the first: its start.
            assertEquals(r(10, 0, 10, 0), navigate(h, next, at(uri, 9)));
            assertEquals(r(0, 0, 0, 0), navigate(h, prev, at(uri, 1)));
            Map<String, Object> noEndCol = new HashMap<>(at(uri, 5));
            noEndCol.remove("endCol");
            // Without endCol the command shows no document.
            assertEquals(null, navigate(h, next, noEndCol));
            // No arguments, or a null one: an empty answer and no selection.
            for (List<Object> args : Arrays.asList(null, Arrays.asList((Object) null))) {
                assertEquals("{}", h.server.getWorkspaceService().executeCommand(new ExecuteCommandParams(prev, args))
                        .get(60, TimeUnit.SECONDS).toString());
            }
            // Only the four moves showed documents; the call without endCol and the calls with
            // empty arguments added none.
            assertEquals(4, h.client.shownDocuments.size());
        }
    }
}

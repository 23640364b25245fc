/*
 * Integration tests open buffers through ServerHarness, then send edits, saves, closes,
 * watched-file events and two commands, and poll the client's recorded diagnostics and
 * tests-collected notifications. Diagnostics are found by URI and by ordinal: diagnostics(h, uri,
 * n) waits for the n-th publish for that URI, so every step that publishes must be counted in
 * order. The count checks after a two-second sleep prove that no extra publishes came. describe
 * and describeTests turn results into compact strings, so each expectation fits one assertEquals.
 */
package org.python.pydev.pydev_lsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidChangeWatchedFilesParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.ExecuteCommandParams;
import org.eclipse.lsp4j.FileChangeType;
import org.eclipse.lsp4j.FileEvent;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.junit.Test;

/**
 * Buffers and their diagnostics, re-analysis, tests collection, watched test files; the
 * commands pydev.forceCodeAnalysis.internal and pydev.listTests.
 */
public class DocumentsIT {

    /**
     * TESTS holds a unittest class with test_one and helper, and a module-level test_two. Only
     * test_one and test_two are expected, so helper is not collected as a test.
     */
    private static final String TESTS = "import unittest\n\nclass TestA(unittest.TestCase):\n"
            + "    def test_one(self):\n        pass\n\n    def helper(self):\n        pass\n\n"
            + "def test_two():\n    pass\n";

    @Test
    public void openedFilesGetDiagnosticsAndTestsCollected() throws Exception {
        try (ServerHarness h = new ServerHarness()) {
            h.initialize();
            // In "print((x)" the error points at (1,5)-(1,6), the first parenthesis, which sits
            // after the five letters of print, and its code is null.
            String bad = h.open("bad.py", "x = 1\nprint((x)\n");
            String mod = h.open("mod.py", "import os\n\nprint(undefined_x)\n");
            String test = h.open("test_x.py", TESTS);

            PublishDiagnosticsParams p = diagnostics(h, bad, 1);
            assertEquals("[Error PyDev: syntax error '(' was never closed (1,5)-(1,6) null]", describe(p));
            p = diagnostics(h, mod, 1);
            // "import " is seven characters, so os spans columns 7 to 9. undefined_x spans columns
            // 6 to 17 of the third line.
            assertEquals("[Warning PyDev Unused import: os (0,7)-(0,9) 1, "
                    + "Warning PyDev Undefined variable: undefined_x (2,6)-(2,17) 3]", describe(p));
            assertEquals("[]", describe(diagnostics(h, test, 1)));

            // Both sides are normalized before comparing, so a different spelling of the same file
            // URI still matches.
            Map<Object, Object> collected = ServerHarness.waitFor("tests collected", 30000,
                    () -> h.client.testsCollected.stream().filter(m -> uri(m).equals(Uris.normalizeUri(test)))
                            .findFirst().orElse(null));
            assertEquals("[TestA.test_one (3,8)-(3,16), test_two (9,4)-(9,12)]",
                    describeTests((List<?>) collected.get("testInfo")));
        }
    }

    @Test
    public void editsSaveAndCloseKeepTheBufferAndItsDiagnostics() throws Exception {
        try (ServerHarness h = new ServerHarness()) {
            h.initialize();
            String mod = h.open("mod.py", "import os\n\nprint(undefined_x)\n");
            diagnostics(h, mod, 1);
            // Incremental: undefined_x becomes os (both findings go away).
            change(h, mod, 2, new Range(new Position(2, 6), new Position(2, 17)), "os");
            // The edit with version 2 gives the second publish for mod. Replacing undefined_x with
            // os uses the import, so both findings go.
            assertEquals("[]", describe(diagnostics(h, mod, 2)));
            // Whole text.
            change(h, mod, 3, null, "import sys\nprint(zz)\n");
            assertEquals("[Warning PyDev Unused import: sys (0,7)-(0,10) 1, "
                    + "Warning PyDev Undefined variable: zz (1,6)-(1,8) 3]", describe(diagnostics(h, mod, 3)));
            // Saving analyses the saved contents again.
            h.server.getTextDocumentService().didSave(new DidSaveTextDocumentParams(new TextDocumentIdentifier(mod)));
            // The save makes a fourth publish, with the same two findings, sys unused and zz
            // undefined.
            assertEquals(2, diagnostics(h, mod, 4).getDiagnostics().size());

            h.server.getTextDocumentService().didClose(new DidCloseTextDocumentParams(new TextDocumentIdentifier(mod)));
            // Closing publishes a fifth, empty list, which clears the client's problems for the
            // file.
            assertEquals("[]", describe(diagnostics(h, mod, 5)));
            // A closed buffer: nothing to analyze or collect.
            assertNull(execute(h, "pydev.forceCodeAnalysis.internal", Map.of("uri", mod)));
            // test_c.py was never opened, so listing its tests returns null.
            assertNull(execute(h, "pydev.listTests", Map.of("uri", new File(h.root, "test_c.py").toURI().toString())));

            // The sleep gives late publishes time to arrive. Exactly five means the forced
            // analysis of the closed buffer published nothing.
            Thread.sleep(2000);
            assertEquals(5, count(h, mod));
        }
    }

    @Test
    public void forceCodeAnalysisAndListTestsCommands() throws Exception {
        try (ServerHarness h = new ServerHarness()) {
            h.initialize();
            String test = h.open("test_x.py", TESTS + "undefined_y\n");
            diagnostics(h, test, 1);
            // The forced analysis causes the second publish, even though the text has not changed.
            assertNull(execute(h, "pydev.forceCodeAnalysis.internal", Map.of("uri", test)));
            assertEquals("[Warning PyDev Undefined variable: undefined_y (11,0)-(11,11) 3]",
                    describe(diagnostics(h, test, 2)));
            // Without a uri nothing is analyzed.
            assertNull(execute(h, "pydev.forceCodeAnalysis.internal", Map.of("other", test)));

            assertEquals("[TestA.test_one (3,8)-(3,16), test_two (9,4)-(9,12)]",
                    describeTests((List<?>) execute(h, "pydev.listTests", Map.of("uri", test))));
            assertNull(execute(h, "pydev.listTests", Map.of("other", test)));
            // No arguments, or a null one: nothing to do.
            for (List<Object> args : Arrays.asList(null, Arrays.asList((Object) null))) {
                // When args is null, the whole argument list is null. Otherwise it is a list whose
                // only element is null. In both cases both commands return null.
                assertNull(execute(h, "pydev.forceCodeAnalysis.internal", args));
                assertNull(execute(h, "pydev.listTests", args));
            }
            Thread.sleep(2000);
            // Exactly two publishes, from opening and from the one forced analysis, show that the
            // calls without a uri analyzed nothing.
            assertEquals(2, count(h, test));
        }
    }

    @Test
    public void rebuiltPythonPathReanalysesAndWatchedTestFilesAreCollected() throws Exception {
        try (ServerHarness h = new ServerHarness()) {
            h.initialize();
            String mod = h.open("mod.py", "import os\n");
            diagnostics(h, mod, 1);
            // Giving an absolute interpreter path rebuilds the python path, which publishes
            // diagnostics for mod a second time.
            configure(h, Map.of("pythonExecutable", python()));
            // The python path is rebuilt with the interpreter: the open buffer is analyzed again.
            assertEquals(1, diagnostics(h, mod, 2).getDiagnostics().size());

            File closed = new File(h.root, "test_w.py");
            Files.writeString(closed.toPath(), "def test_a():\n    pass\n");
            // The file exists on disk but is never opened, so only the watched event tells the
            // server about it.
            String closedUri = Uris.fromFsPath(closed.getAbsolutePath());
            watched(h, closedUri, FileChangeType.Created);
            // The first notification for a file that is not open has no testInfo key.
            Map<Object, Object> m = collected(h, closedUri, 1);
            // Not open: the notification names the file without tests read from a buffer.
            assertFalse(m.containsKey("testInfo"));

            Files.delete(closed.toPath());
            watched(h, closedUri, FileChangeType.Deleted);
            // After deletion, testInfo is an empty list, so the client can drop the file's tests.
            assertEquals(List.of(), collected(h, closedUri, 2).get("testInfo"));

            // An open one: its tests come from the buffer.
            String open = h.open("test_o.py", "def test_b():\n    pass\n");
            collected(h, open, 1);
            // The disk now holds test_c, but the Changed event still reports test_b, because open
            // files are read from their buffer.
            Files.writeString(new File(h.root, "test_o.py").toPath(), "def test_c():\n    pass\n");
            watched(h, open, FileChangeType.Changed);
            assertEquals("[test_b (0,4)-(0,10)]", describeTests((List<?>) collected(h, open, 2).get("testInfo")));
        }
    }

    @Test
    public void openingInAFolderWithProjectMarkersConfiguresAProject() throws Exception {
        try (ServerHarness h = new ServerHarness()) {
            h.initialize();
            new File(h.root, "sub").mkdirs();
            Files.writeString(new File(h.root, "sub/pyproject.toml").toPath(), "[project]\nname = \"sub\"\n");
            // With detection off, opening sub/a.py still yields diagnostics, but no
            // projects-updated message contains a path ending in "/sub".
            configure(h, Map.of("autoDetectProjects", false));
            diagnostics(h, h.open("sub/a.py", "import os\n"), 1);
            assertFalse(h.client.projectsUpdated.stream().anyMatch(s -> s.contains("/sub\"")));

            configure(h, Map.of("autoDetectProjects", true));
            // Once detection is on, opening a file deeper in sub must bring a project for sub
            // within 30 seconds.
            diagnostics(h, h.open("sub/pkg/b.py", "import os\n"), 1);
            ServerHarness.waitFor("project of sub", 30000,
                    () -> h.client.projectsUpdated.stream().filter(s -> s.contains("/sub\"")).findFirst().orElse(null));
        }
    }

    private static String uri(Map<Object, Object> m) {
        // String.valueOf turns a missing uri into the text "null" before normalizing, instead of
        // throwing.
        return Uris.normalizeUri(String.valueOf(m.get("uri")));
    }

    private static long count(ServerHarness h, String uri) {
        // Counts every publish whose URI equals uri exactly, without normalizing.
        return h.client.diagnostics.stream().filter(p -> p.getUri().equals(uri)).count();
    }

    /**
     * Waits for the n-th diagnostics published for uri.
     */
    private static PublishDiagnosticsParams diagnostics(ServerHarness h, String uri, int n) throws Exception {
        // skip(n - 1) picks the n-th publish for uri. For example, n = 3 skips the first two and
        // returns null until a third exists.
        return ServerHarness.waitFor(n + " diagnostics of " + uri, 60000, () -> h.client.diagnostics.stream()
                .filter(p -> p.getUri().equals(uri)).skip(n - 1).findFirst().orElse(null));
    }

    private static Map<Object, Object> collected(ServerHarness h, String uri, int n) throws Exception {
        // Same ordinal scheme as diagnostics, but matching normalized URIs, because this
        // notification carries its uri as a plain map value.
        return ServerHarness.waitFor(n + " tests collected of " + uri, 60000, () -> h.client.testsCollected
                .stream().filter(m -> uri(m).equals(Uris.normalizeUri(uri))).skip(n - 1).findFirst().orElse(null));
    }

    private static String describe(PublishDiagnosticsParams p) {
        // The code is printed from the Either's left side, and null when there is no code.
        return p.getDiagnostics().stream()
                .map(d -> d.getSeverity() + " " + d.getSource() + " " + d.getMessage() + " " + range(d.getRange())
                        + " " + (d.getCode() == null ? null : d.getCode().getLeft()))
                .collect(Collectors.toList()).toString();
    }

    private static String range(Range r) {
        // Lines and characters are zero-based, so (2,6) is the seventh character of the third
        // line.
        return "(" + r.getStart().getLine() + "," + r.getStart().getCharacter() + ")-(" + r.getEnd().getLine() + ","
                + r.getEnd().getCharacter() + ")";
    }

    @SuppressWarnings("unchecked")
    private static String describeTests(List<?> tests) {
        return tests.stream().map(t -> {
            Map<String, Object> m = (Map<String, Object>) t;
            // The range arrives as a generic map parsed from JSON, so it is converted into an
            // lsp4j Range before formatting.
            Range r = JSONUtility.toModel(m.get("range"), Range.class);
            return m.get("name") + " " + range(r);
        }).collect(Collectors.toList()).toString();
    }

    private static void change(ServerHarness h, String uri, int version, Range range, String text) {
        // A null range makes a whole-text change. Otherwise only that span is replaced.
        TextDocumentContentChangeEvent event = range == null ? new TextDocumentContentChangeEvent(text)
                : new TextDocumentContentChangeEvent(range, text);
        h.server.getTextDocumentService().didChange(new DidChangeTextDocumentParams(
                new VersionedTextDocumentIdentifier(uri, version), List.of(event)));
    }

    private static Object execute(ServerHarness h, String command, Object arg) throws Exception {
        // The varargs call wraps arg as a one-element list, even when arg itself is null.
        return execute(h, command, Arrays.asList(arg));
    }

    private static Object execute(ServerHarness h, String command, List<Object> args) throws Exception {
        Object ret = h.server.getWorkspaceService()
                .executeCommand(new ExecuteCommandParams(command, args)).get(60, TimeUnit.SECONDS);
        // A result that prints as "null", such as a JSON null element, is treated as Java null, so
        // tests can use assertNull either way.
        return ret == null || ret.toString().equals("null") ? null : ret;
    }

    private static void configure(ServerHarness h, Map<String, Object> pydev) {
        h.server.getWorkspaceService()
                .didChangeConfiguration(new DidChangeConfigurationParams(Map.of("python", Map.of("pydev", pydev))));
    }

    private static void watched(ServerHarness h, String uri, FileChangeType type) {
        h.server.getWorkspaceService()
                .didChangeWatchedFiles(new DidChangeWatchedFilesParams(List.of(new FileEvent(uri, type))));
    }

    private static String python() {
        // The first executable python3 found along PATH is used. orElseThrow fails the test when
        // none exists.
        return Arrays.stream(System.getenv("PATH").split(File.pathSeparator)).map(d -> new File(d, "python3"))
                .filter(File::canExecute).findFirst().orElseThrow().getAbsolutePath();
    }
}

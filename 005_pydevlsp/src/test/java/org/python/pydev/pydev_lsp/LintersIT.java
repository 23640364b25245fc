/*
 * Sets python.pydev settings through didChangeConfiguration, opens or edits a module, and then
 * polls the diagnostics published to the client until one publish for that module holds the
 * expected code. Findings of the server's own analysis carry code "1", while pylint, flake8 and
 * mypy codes arrive in the same publish once enabled, so the tests check both kinds. The number of
 * publishes is taken before each change and only later ones are searched, so a result left from an
 * earlier setting cannot end a wait. Linter output sent to the client is checked separately
 * through lintMessages, and only for linters with showOutput.
 */
package org.python.pydev.pydev_lsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.ls.core.LintMessage;
import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DiagnosticSeverity;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.junit.Test;

/**
 * With lint.<tool>.use the linter runs with the configured interpreter, its findings become
 * diagnostics and, with showOutput, its output reaches the client as lint messages.
 */
public class LintersIT {

    /** Debian's python3, which has pylint, flake8 and mypy. */
    private static final String PYTHON = "/usr/bin/python3";

    /** Unused import (pylint W0611, flake8 F401), trailing white space (pylint C0303, flake8 W291). */
    private static final String CODE = "import os\n\n\ndef f(a):\n    return a  \n";

    /**
     * Nests the map under python.pydev, the place the server reads its settings from; every call
     * sends the whole block, so each one repeats pythonExecutable.
     */
    private static void configure(ServerHarness h, Map<String, Object> pydev) {
        h.server.getWorkspaceService()
                .didChangeConfiguration(new DidChangeConfigurationParams(Map.of("python", Map.of("pydev", pydev))));
    }

    /**
     * A change event with text and no range replaces the whole document; LSP expects the version
     * to grow with each edit.
     */
    private static void change(ServerHarness h, String uri, int version, String text) {
        h.server.getTextDocumentService().didChange(new DidChangeTextDocumentParams(
                new VersionedTextDocumentIdentifier(uri, version), List.of(new TextDocumentContentChangeEvent(text))));
    }

    /**
     * The code is an Either of string and number; only the string side is read, and null is
     * returned when there is no code.
     */
    private static String code(Diagnostic d) {
        return d.getCode() == null ? null : d.getCode().getLeft();
    }

    /**
     * Waits for a publish for the uri, after the given number of publishes, holding a diagnostic with
     * the code.
     */
    private static List<Diagnostic> waitForCode(ServerHarness h, String uri, String code, int after)
            throws InterruptedException {
        // Waits up to 90 seconds; publishes before index after are skipped, and the whole
        // diagnostic list of the first matching publish is returned.
        return ServerHarness.waitFor("diagnostic " + code, 90000, () -> {
            List<PublishDiagnosticsParams> all = h.client.diagnostics;
            for (int i = after; i < all.size(); i++) {
                PublishDiagnosticsParams p = all.get(i);
                if (p.getUri().equals(uri) && p.getDiagnostics().stream().anyMatch(d -> code.equals(code(d)))) {
                    return p.getDiagnostics();
                }
            }
            return null;
        });
    }

    private static Diagnostic find(List<Diagnostic> diagnostics, String code) {
        return diagnostics.stream().filter(d -> code.equals(code(d))).findFirst().orElse(null);
    }

    /**
     * Distinct sources in the order their first message arrived.
     */
    private static List<String> lintSources(ServerHarness h) {
        return h.client.lintMessages.stream().map(m -> m.source).distinct().collect(Collectors.toList());
    }

    @Test
    public void pylintAndFlake8OnlyWhenOnAndOutputOnlyWithShowOutput() throws Exception {
        try (ServerHarness h = new ServerHarness()) {
            h.initialize();
            // Only the interpreter is set, so no external linter is switched on.
            configure(h, Map.of("pythonExecutable", PYTHON));
            String uri = h.open("mod.py", CODE);
            // Off: only the code analysis' own unused import (code "1").
            List<Diagnostic> off = waitForCode(h, uri, "1", 0);
            assertNull(find(off, "W0611"));
            assertNull(find(off, "F401"));

            configure(h, Map.of("pythonExecutable", PYTHON, "lint",
                    Map.of("pylint", Map.of("use", true, "showOutput", true), "flake8", Map.of("use", true))));
            // Counting publishes now makes the wait ignore the earlier publish that had no linter
            // codes.
            int before = h.client.diagnostics.size();
            // The edit (version 2, one more newline) starts a new analysis with the settings just
            // sent.
            change(h, uri, 2, CODE + "\n");
            List<Diagnostic> on = waitForCode(h, uri, "W0611", before);
            Diagnostic pylint = find(on, "W0611");
            assertEquals(DiagnosticSeverity.Warning, pylint.getSeverity());
            assertEquals("Unused import os (unused-import)", pylint.getMessage());
            assertEquals(0, pylint.getRange().getStart().getLine());
            assertEquals(0, pylint.getRange().getStart().getCharacter());
            assertEquals(9, pylint.getRange().getEnd().getCharacter());
            // Coding standard messages are ignored by default.
            assertNull(find(on, "C0303"));
            Diagnostic flake8 = find(on, "F401");
            // With no severity settings, flake8's F401 is an error and W291 a warning, while
            // pylint's W0611 is a warning.
            assertEquals(DiagnosticSeverity.Error, flake8.getSeverity());
            assertEquals("'os' imported but unused", flake8.getMessage());
            Diagnostic trailing = find(on, "W291");
            assertEquals(DiagnosticSeverity.Warning, trailing.getSeverity());
            // The fifth line is "    return a  "; "    return a" is 12 characters, so the trailing
            // blanks start at column 12.
            assertEquals(4, trailing.getRange().getStart().getLine());
            assertEquals(12, trailing.getRange().getStart().getCharacter());

            LintMessage output = ServerHarness.waitFor("pylint output", 30000, () -> h.client.lintMessages.stream()
                    .filter(m -> m.message.contains("W0611:1:0:1:9: Unused import os")).findFirst().orElse(null));
            // Only pylint has showOutput, so its output is the only lint output and flake8 sends
            // none.
            assertEquals("PyLint", output.source);
            assertEquals(List.of("PyLint"), lintSources(h));
        }
    }

    @Test
    public void settingsAloneTurnFlake8OnAndOff() throws Exception {
        try (ServerHarness h = new ServerHarness()) {
            h.initialize();
            configure(h, Map.of("pythonExecutable", PYTHON));
            String uri = h.open("mod.py", CODE);
            waitForCode(h, uri, "1", 0);
            // With no edit, the analysis after the python path rebuild uses the settings just sent.
            for (boolean use : new boolean[] { true, false, true }) {
                int before = h.client.diagnostics.size();
                configure(h, Map.of("pythonExecutable", PYTHON, "lint", Map.of("flake8", Map.of("use", use))));
                // Only publishes after this change count, and each must hold the analysis code "1"
                // as well as F401 exactly when use is true.
                ServerHarness.waitFor("flake8 use " + use, 90000, () -> h.client.diagnostics
                        .subList(before, h.client.diagnostics.size()).stream()
                        .filter(p -> p.getUri().equals(uri) && find(p.getDiagnostics(), "1") != null
                                && (find(p.getDiagnostics(), "F401") != null) == use)
                        .findFirst().orElse(null));
            }
        }
    }

    @Test
    public void mypyReportsOnlyTheFileItChecks() throws Exception {
        try (ServerHarness h = new ServerHarness()) {
            h.initialize();
            // args is one string of mypy options; --follow-imports=normal makes mypy check
            // other.py too, and --show-column-numbers gives the column checked below.
            configure(h, Map.of("pythonExecutable", PYTHON, "lint", Map.of("mypy", Map.of("use", true,
                    "showOutput", true, "args", "--follow-imports=normal --show-column-numbers"))));
            // other.py has a type error of its own and is only written to disk, never opened.
            java.nio.file.Files.writeString(new java.io.File(h.root, "other.py").toPath(), "y: str = 1\n");
            String uri = h.open("main.py", "import other\n\nx: int = 'a'\nprint(other, x)\n");
            // mypy's error code "assignment" becomes the diagnostic code.
            List<Diagnostic> diagnostics = waitForCode(h, uri, "assignment", 0);
            List<Diagnostic> mypy = diagnostics.stream().filter(d -> "assignment".equals(code(d)))
                    .collect(Collectors.toList());
            // other.py's error is in mypy's output but not in main.py's diagnostics.
            assertEquals(1, mypy.size());
            assertEquals(DiagnosticSeverity.Error, mypy.get(0).getSeverity());
            assertEquals(2, mypy.get(0).getRange().getStart().getLine());
            assertEquals(9, mypy.get(0).getRange().getStart().getCharacter());
            assertTrue(mypy.get(0).getMessage().startsWith("Incompatible types in assignment"));
            // other.py's error is in mypy's output to the client, so it was reported and then left
            // out of main.py's diagnostics.
            ServerHarness.waitFor("mypy output", 30000, () -> h.client.lintMessages.stream()
                    .filter(m -> m.source.equals("Mypy") && m.message.contains("other.py:1:")).findFirst()
                    .orElse(null));
        }
    }

    @Test
    public void severitiesFromTheSettings() throws Exception {
        try (ServerHarness h = new ServerHarness()) {
            h.initialize();
            // Pylint severities are set per category letter; flake8's severityMap is a
            // Python-style dict in which a code or code range beats its letter, so W291 lies in
            // W[200,299] and becomes info although W is error, and F401 is ignored while other F
            // codes stay errors.
            configure(h, Map.of("pythonExecutable", PYTHON, "lint", Map.of(
                    "pylint", Map.of("use", true, "W", Map.of("severity", "info"), "C", Map.of("severity", "warning")),
                    "flake8", Map.of("use", true, "severityMap",
                            "{'F': 'error', 'F401': 'ignore', 'W': 'error', 'W[200,299]': 'info'}"))));
            String uri = h.open("mod.py", CODE);
            List<Diagnostic> diagnostics = waitForCode(h, uri, "W291", 0);
            assertEquals(DiagnosticSeverity.Information, find(diagnostics, "W0611").getSeverity());
            // No end column from pylint: the range runs to the end of the line.
            Diagnostic trailing = find(diagnostics, "C0303");
            assertEquals(DiagnosticSeverity.Warning, trailing.getSeverity());
            // "    return a  " is 14 characters, so the range ends at column 14.
            assertEquals(12, trailing.getRange().getStart().getCharacter());
            assertEquals(14, trailing.getRange().getEnd().getCharacter());
            assertNull(find(diagnostics, "F401"));
            assertEquals(DiagnosticSeverity.Information, find(diagnostics, "W291").getSeverity());
        }
    }

    @Test
    public void interpreterWithoutTheLinterGivesItsOutputAndNoDiagnostics() throws Exception {
        try (ServerHarness h = new ServerHarness()) {
            h.initialize();
            // python3 on PATH has no pylint.
            configure(h, Map.of("pythonExecutable", "python3", "lint",
                    Map.of("pylint", Map.of("use", true, "showOutput", true))));
            String uri = h.open("mod.py", CODE);
            LintMessage output = ServerHarness.waitFor("pylint output", 60000, () -> h.client.lintMessages.stream()
                    .filter(m -> m.message.contains("No module named pylint")).findFirst().orElse(null));
            assertEquals("PyLint", output.source);
            List<Diagnostic> diagnostics = waitForCode(h, uri, "1", 0);
            // Pylint codes such as W0611 are one capital letter and four digits; none may appear,
            // while the analysis code "1" still does.
            assertFalse(diagnostics.stream().anyMatch(d -> code(d) != null && code(d).matches("[A-Z]\\d{4}")));
        }
    }
}

// Stand-in for the code model's linter runs: runs PyLint, Flake8, Mypy and Ruff with the project's
// interpreter ("<interpreter> -m <tool>") on the document as the preferences ask, reports their
// findings as markers and hands their output to the stream the server installed.
package com.python.pydev.analysis;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.python.pydev.core.IPythonNature;
import org.python.pydev.core.log.Log;
import org.python.pydev.plugin.nature.PythonNature;
import org.python.pydev.shared_core.markers.PyMarkerUtils;

import com.python.pydev.analysis.additionalinfo.builders.IMarkerHandler;
import com.python.pydev.analysis.flake8.Flake8Preferences;
import com.python.pydev.analysis.mypy.MypyPreferences;
import com.python.pydev.analysis.pylint.PyLintPreferences;
import com.python.pydev.analysis.ruff.RuffPreferences;

public class LintersRunner {

    public static final String PYLINT_PROBLEM_MARKER = "org.python.pydev.pylintproblemmarker";
    public static final String FLAKE8_PROBLEM_MARKER = "org.python.pydev.flake8problemmarker";
    public static final String MYPY_PROBLEM_MARKER = "org.python.pydev.mypyproblemmarker";
    public static final String RUFF_PROBLEM_MARKER = "org.python.pydev.ruffproblemmarker";

    /**
     * PyLint prints each message as "<id>:<line>:<column>:<end line>:<end column>: <text> (<symbol>)"
     * (the ends empty when unknown; lines 1-based, columns 0-based).
     */
    private static final String PYLINT_TEMPLATE = "{msg_id}:{line}:{column}:{end_line}:{end_column}: {msg} ({symbol})";
    private static final Pattern PYLINT_LINE = Pattern.compile("^([A-Z])(\\d+):(\\d+):(\\d+):(\\d*):(\\d*): (.*)$");
    /**
     * Flake8 and Ruff: "<path>:<line>:<column>: <code> [*] <text>" (1-based, "[*]" only from Ruff).
     */
    private static final Pattern CODE_LINE = Pattern.compile("^.+?:(\\d+):(\\d+): ([A-Z]+\\d+) (?:\\[\\*\\] )?(.*)$");
    /**
     * Mypy: "<path>:<line>[:<column>]: error|warning|note: <text>  [<code>]" (1-based).
     */
    private static final Pattern MYPY_LINE = Pattern
            .compile("^(.+?):(\\d+):(?:(\\d+):)? (error|warning|note): (.*?)(?:  \\[([\\w-]+)\\])?$");
    private static final Pattern CODES_CONFIG_ENTRY = Pattern
            .compile("['\"]([A-Za-z]+)(\\d*)(?:\\[(\\d+),\\s*(\\d+)\\])?['\"]\\s*:\\s*['\"](\\w+)['\"]");

    /**
     * Runs each linter the preferences turn on for the resource's project on the document's contents
     * and replaces its markers on the resource (a linter that is off has its markers removed).
     *
     * @param nature the project's nature (found from the resource's project when null).
     */
    public static void lint(IPythonNature nature, IResource resource, IDocument document,
            IMarkerHandler markerHandler, IProgressMonitor monitor) {
        IProject project = resource.getProject();
        IPath location = resource.getLocation();
        if (project == null || location == null) {
            return;
        }
        boolean pylint = PyLintPreferences.usePyLint(project);
        boolean flake8 = Flake8Preferences.useFlake8(project);
        boolean mypy = MypyPreferences.useMypy(project);
        boolean ruff = RuffPreferences.useRuff(project);
        String[] types = { PYLINT_PROBLEM_MARKER, FLAKE8_PROBLEM_MARKER, MYPY_PROBLEM_MARKER, RUFF_PROBLEM_MARKER };
        boolean[] use = { pylint, flake8, mypy, ruff };
        for (int i = 0; i < types.length; i++) {
            if (!use[i]) {
                markerHandler.deleteMarkers(resource, types[i]);
            }
        }
        if (!(pylint || flake8 || mypy || ruff)) {
            return;
        }
        if (nature == null) {
            nature = PythonNature.getPythonNature(project);
        }
        String python;
        try {
            python = nature.getProjectInterpreter().getExecutableOrJar();
        } catch (Exception e) {
            Log.log("Linters not run (no interpreter for " + resource + "): " + e.getMessage());
            return;
        }
        File file = location.toFile();
        String path = file.getAbsolutePath();
        File dir = project.getLocation() != null ? project.getLocation().toFile() : file.getParentFile();
        String contents = document.get();

        if (pylint) {
            List<String> cmd = command(python, "pylint", "--output-format=text", "--msg-template=" + PYLINT_TEMPLATE);
            cmd.addAll(splitArgs(PyLintPreferences.getPyLintArgs(project)));
            cmd.add("--from-stdin");
            cmd.add(path);
            String out = run(cmd, dir, contents, PyLintPreferences.createPyLintStream, project);
            markerHandler.replaceMarkers(parsePyLint(document, out), resource, PYLINT_PROBLEM_MARKER, true, monitor);
        }
        if (flake8) {
            List<String> cmd = command(python, "flake8");
            cmd.addAll(splitArgs(Flake8Preferences.getFlake8Args(project)));
            cmd.add("--stdin-display-name=" + path);
            cmd.add("-");
            String out = run(cmd, dir, contents, Flake8Preferences.createFlake8Stream, project);
            markerHandler.replaceMarkers(
                    parseCodeLines(document, out, FLAKE8_PROBLEM_MARKER, Flake8Preferences.getCodesConfig(project)),
                    resource, FLAKE8_PROBLEM_MARKER, true, monitor);
        }
        if (mypy) {
            // Mypy reads no stdin: it checks the file with the document's contents in its place.
            Path shadow = null;
            try {
                shadow = Files.createTempFile("pydev-mypy", ".py");
                Files.writeString(shadow, contents);
                List<String> cmd = command(python, "mypy");
                cmd.addAll(splitArgs(MypyPreferences.getMypyArgs(project)));
                cmd.add("--shadow-file");
                cmd.add(path);
                cmd.add(shadow.toString());
                cmd.add(path);
                String out = run(cmd, dir, null, MypyPreferences.createMypyStream, project);
                markerHandler.replaceMarkers(parseMypy(document, out, dir, file), resource, MYPY_PROBLEM_MARKER, true,
                        monitor);
            } catch (IOException e) {
                Log.log("Unable to run mypy for " + path, e);
            } finally {
                if (shadow != null) {
                    shadow.toFile().delete();
                }
            }
        }
        if (ruff) {
            List<String> cmd = command(python, "ruff", "check", "--output-format=concise");
            cmd.addAll(splitArgs(RuffPreferences.getRuffArgs(project)));
            cmd.add("--stdin-filename=" + path);
            cmd.add("-");
            String out = run(cmd, dir, contents, RuffPreferences.createRuffStream, project);
            markerHandler.replaceMarkers(parseCodeLines(document, out, RUFF_PROBLEM_MARKER, null), resource,
                    RUFF_PROBLEM_MARKER, true, monitor);
        }
    }

    private static List<String> command(String python, String module, String... args) {
        List<String> cmd = new ArrayList<>(List.of(python, "-m", module));
        cmd.addAll(List.of(args));
        return cmd;
    }

    /**
     * Splits the arguments at white space outside quotes (the quotes are dropped).
     */
    static List<String> splitArgs(String args) {
        List<String> ret = new ArrayList<>();
        StringBuilder buf = new StringBuilder();
        char quote = 0;
        boolean inArg = false;
        for (char c : args.toCharArray()) {
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else {
                    buf.append(c);
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
                inArg = true;
            } else if (Character.isWhitespace(c)) {
                if (inArg) {
                    ret.add(buf.toString());
                    buf.setLength(0);
                    inArg = false;
                }
            } else {
                buf.append(c);
                inArg = true;
            }
        }
        if (inArg) {
            ret.add(buf.toString());
        }
        return ret;
    }

    /**
     * Runs the command in the folder with the input on its stdin; gives its output (stdout and stderr),
     * which also goes, with the command line, to the stream the hook gives for the project.
     */
    private static String run(List<String> cmd, File dir, String input, Function<Object, Consumer<String>> streamHook,
            IProject project) {
        Consumer<String> stream = streamHook == null ? null : streamHook.apply(project);
        String cmdLine = String.join(" ", cmd);
        String out;
        try {
            Process process = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
            CompletableFuture<String> read = CompletableFuture.supplyAsync(() -> readAll(process.getInputStream()));
            try (OutputStream in = process.getOutputStream()) {
                if (input != null) {
                    in.write(input.getBytes(StandardCharsets.UTF_8));
                }
            }
            if (!process.waitFor(120, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                out = "Timed out: " + cmdLine;
            } else {
                out = read.get();
            }
        } catch (Exception e) {
            out = "Unable to run: " + cmdLine + ": " + e;
        }
        if (stream != null) {
            stream.accept("Command line: " + cmdLine);
            stream.accept(out);
        }
        return out;
    }

    private static String readAll(InputStream in) {
        try (in) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Markers from PyLint's messages, with the severity the preferences give each kind of message
     * (C, R, W, E, F, I); kinds set to ignore give none.
     */
    static List<PyMarkerUtils.MarkerInfo> parsePyLint(IDocument doc, String out) {
        List<PyMarkerUtils.MarkerInfo> ret = new ArrayList<>();
        for (String line : out.split("\r?\n")) {
            Matcher m = PYLINT_LINE.matcher(line);
            if (!m.matches()) {
                continue;
            }
            String kind;
            switch (m.group(1)) {
                case "E":
                    kind = PyLintPreferences.SEVERITY_ERRORS;
                    break;
                case "W":
                    kind = PyLintPreferences.SEVERITY_WARNINGS;
                    break;
                case "F":
                    kind = PyLintPreferences.SEVERITY_FATAL;
                    break;
                case "C":
                    kind = PyLintPreferences.SEVERITY_CODING_STANDARD;
                    break;
                case "R":
                    kind = PyLintPreferences.SEVERITY_REFACTOR;
                    break;
                default:
                    kind = PyLintPreferences.SEVERITY_INFO;
            }
            int severity = PyLintPreferences.getSeverity(kind);
            if (severity < 0) {
                continue;
            }
            int startLine = Integer.parseInt(m.group(3)) - 1;
            int startCol = Integer.parseInt(m.group(4));
            int endLine = m.group(5).isEmpty() ? -1 : Integer.parseInt(m.group(5)) - 1;
            int endCol = m.group(6).isEmpty() ? -1 : Integer.parseInt(m.group(6));
            ret.add(marker(doc, m.group(7), PYLINT_PROBLEM_MARKER, severity, startLine, startCol, endLine, endCol,
                    m.group(1) + m.group(2)));
        }
        return ret;
    }

    /**
     * Markers from Flake8's or Ruff's messages. With a codes config (Flake8), each code gets the
     * severity of the most specific entry that matches it (exact code, then a number range such as
     * 'E[400,500]', then the longest prefix; a warning when none does; none for 'ignore'); without
     * one (Ruff), every message is a warning.
     */
    static List<PyMarkerUtils.MarkerInfo> parseCodeLines(IDocument doc, String out, String markerType,
            String codesConfig) {
        List<PyMarkerUtils.MarkerInfo> ret = new ArrayList<>();
        for (String line : out.split("\r?\n")) {
            Matcher m = CODE_LINE.matcher(line);
            if (!m.matches()) {
                continue;
            }
            String code = m.group(3);
            int severity = codesConfig == null ? IMarker.SEVERITY_WARNING : codeSeverity(codesConfig, code);
            if (severity < 0) {
                continue;
            }
            ret.add(marker(doc, m.group(4), markerType, severity, Integer.parseInt(m.group(1)) - 1,
                    Integer.parseInt(m.group(2)) - 1, -1, -1, code));
        }
        return ret;
    }

    private static int codeSeverity(String codesConfig, String code) {
        Matcher codeParts = Pattern.compile("([A-Z]+)(\\d+)").matcher(code);
        codeParts.matches();
        String letters = codeParts.group(1);
        int number = Integer.parseInt(codeParts.group(2));
        Matcher m = CODES_CONFIG_ENTRY.matcher(codesConfig);
        int best = -1;
        String value = "warning";
        while (m.find()) {
            String key = m.group(1) + m.group(2);
            int score;
            if (m.group(3) != null) {
                score = m.group(1).equals(letters) && number >= Integer.parseInt(m.group(3))
                        && number <= Integer.parseInt(m.group(4)) ? 1000 : -1;
            } else if (key.equals(code)) {
                score = 2000;
            } else {
                score = code.startsWith(key) ? key.length() : -1;
            }
            if (score > best) {
                best = score;
                value = m.group(5).toLowerCase();
            }
        }
        switch (value) {
            case "error":
                return IMarker.SEVERITY_ERROR;
            case "warning":
                return IMarker.SEVERITY_WARNING;
            case "info":
                return IMarker.SEVERITY_INFO;
            default:
                return -1;
        }
    }

    /**
     * Markers from Mypy's messages about the file (errors, warnings, and notes as infos).
     */
    static List<PyMarkerUtils.MarkerInfo> parseMypy(IDocument doc, String out, File dir, File file) {
        List<PyMarkerUtils.MarkerInfo> ret = new ArrayList<>();
        Path target = file.toPath().toAbsolutePath().normalize();
        for (String line : out.split("\r?\n")) {
            Matcher m = MYPY_LINE.matcher(line);
            if (!m.matches() || !dir.toPath().resolve(m.group(1)).toAbsolutePath().normalize().equals(target)) {
                continue;
            }
            int severity = m.group(4).equals("error") ? IMarker.SEVERITY_ERROR
                    : m.group(4).equals("warning") ? IMarker.SEVERITY_WARNING : IMarker.SEVERITY_INFO;
            int col = m.group(3) == null ? 0 : Integer.parseInt(m.group(3)) - 1;
            ret.add(marker(doc, m.group(5), MYPY_PROBLEM_MARKER, severity, Integer.parseInt(m.group(2)) - 1, col, -1,
                    -1, m.group(6)));
        }
        return ret;
    }

    /**
     * A marker (0-based lines and columns) holding the tool's code as PYDEV_TYPE; without an end, or
     * with one not after the start, it runs to the end of the start line.
     */
    private static PyMarkerUtils.MarkerInfo marker(IDocument doc, String message, String markerType, int severity,
            int startLine, int startCol, int endLine, int endCol, String code) {
        startLine = Math.max(0, Math.min(startLine, doc.getNumberOfLines() - 1));
        if (endLine < startLine || (endLine == startLine && endCol <= startCol)) {
            endLine = startLine;
            int len;
            try {
                len = doc.getLineInformation(startLine).getLength();
            } catch (BadLocationException e) {
                len = startCol;
            }
            endCol = Math.max(startCol, len);
        }
        Map<String, Object> additionalInfo = new HashMap<>();
        if (code != null) {
            additionalInfo.put("PYDEV_TYPE", code);
        }
        return new PyMarkerUtils.MarkerInfo(doc, message, markerType, severity, false, false, startLine, startCol,
                endLine, endCol, additionalInfo);
    }
}

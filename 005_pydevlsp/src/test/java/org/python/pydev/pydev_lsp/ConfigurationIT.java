/*
 * Integration tests start a language server through ServerHarness, send it workspace configuration
 * and executeCommand requests, and then check what the harness client recorded: shown documents,
 * shown messages, status reports, projects-updated notifications and commands sent to the client.
 * Each test opens its own harness in try-with-resources, writes its files under h.root or h.tmp
 * before calling initialize, and configures afterwards. Configuration goes in nested under
 * python.pydev. The settings report is read from the file the server asks the client to show.
 * Several tests need python3 on PATH, and the conda helper copies a script from ../stubs relative
 * to the working directory.
 */
package org.python.pydev.pydev_lsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.eclipse.ls.core.StatusReport;
import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.ExecuteCommandParams;
import org.eclipse.lsp4j.MessageType;
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException;
import org.junit.Test;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Configuration, the custom requests, progress and the commands pydev.show.config and
 * pydev.getPyInterpreterInfo.
 */
public class ConfigurationIT {

    /**
     * The map is wrapped as {"python": {"pydev": map}}, so callers pass only the keys below
     * python.pydev. The notification returns at once, so tests must poll the client for its
     * effects.
     */
    private static void configure(ServerHarness h, Map<String, Object> pydev) {
        h.server.getWorkspaceService()
                .didChangeConfiguration(new DidChangeConfigurationParams(Map.of("python", Map.of("pydev", pydev))));
    }

    /**
     * The arguments are sent as one list. The call blocks up to 60 seconds, and the result is
     * turned into a Gson tree so callers read fields the same way whatever type came back. A null
     * result becomes JsonNull, and a server-side failure arrives as an ExecutionException from
     * get.
     */
    private static JsonElement command(ServerHarness h, String id, Object... args) throws Exception {
        Object o = h.server.getWorkspaceService().executeCommand(new ExecuteCommandParams(id, List.of(args)))
                .get(60, TimeUnit.SECONDS);
        return new Gson().toJsonTree(o);
    }

    /**
     * Runs pydev.show.config and answers the report the client was asked to open.
     */
    private static String showConfig(ServerHarness h) throws Exception {
        command(h, "pydev.show.config");
        // Polls up to 30 seconds and takes only the first shown document, so a second showConfig
        // in the same harness would get this same URI again.
        String uri = ServerHarness.waitFor("report", 30000,
                () -> h.client.shownDocuments.isEmpty() ? null : h.client.shownDocuments.get(0).getUri());
        Path report = Path.of(new java.net.URI(uri));
        String text = Files.readString(report);
        // The report is removed once read, so the temporary folder holds no leftover report files.
        Files.delete(report);
        return text;
    }

    /**
     * Missing parent folders are created first. The caller gets the file back and often uses its
     * parent as a folder to configure.
     */
    private static File write(File root, String path, String contents) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), contents);
        return f;
    }

    /**
     * The conda stand-in copied to tmp/conda, with an environment holding a python for each name.
     */
    private static File conda(ServerHarness h, String... envs) throws Exception {
        // The executable sits at tmp/conda/conda, so each env is created beside it as
        // tmp/conda/envs/<name>/bin/python, an empty file.
        File conda = new File(h.tmp, "conda/conda");
        for (String env : envs) {
            write(conda.getParentFile(), "envs/" + env + "/bin/python", "");
        }
        // Files.copy fails if the target exists, so this helper can run only once per harness.
        Files.copy(new File("../stubs/conda/conda").toPath(), conda.toPath());
        conda.setExecutable(true);
        return conda;
    }

    /**
     * readAllBytes reads stdout to end of stream, so the output is complete before trimming,
     * without an explicit waitFor.
     */
    private static String python3(String code) throws Exception {
        Process p = new ProcessBuilder("python3", "-c", code).start();
        return new String(p.getInputStream().readAllBytes()).trim();
    }

    @Test
    public void configurationRunsInterpreterAndLinksPythonPath() throws Exception {
        try (ServerHarness h = new ServerHarness()) {
            File ext = write(h.tmp, "ext/e.py", "").getParentFile();
            write(h.root, "src/a.py", "");
            write(h.root, "lib/b.py", "");
            h.initialize();
            // The pythonPath mixes a ${workspaceFolder} form, a relative "lib", an absolute folder
            // outside the root, and "src" again as a duplicate.
            configure(h, Map.of("pythonExecutable", "python3", "forcedBuiltins", List.of("numpy"),
                    "pythonPath", List.of("${workspaceFolder}/src", "lib", ext.getPath(), "src")));
            String report = showConfig(h);
            // The newest projects-updated notification is a JSON array, and its first element is
            // the default project checked here.
            String last = h.client.projectsUpdated.get(h.client.projectsUpdated.size() - 1);
            JsonObject project = new Gson().fromJson(last, JsonElement.class).getAsJsonArray().get(0).getAsJsonObject();
            assertEquals("python3", project.get("pythonInterpreter").getAsString());
            // Three folders are expected in the given order: "lib" is resolved against the root,
            // and the second "src" does not add an entry.
            assertEquals(List.of(h.root + "/src", h.root + "/lib", ext.getPath()),
                    folders(project));
            for (String folder : new String[] { "src", "lib", "ext" }) {
                // Each source folder, including the one outside the root, appears in the report
                // linked under /pydev-ls-project/ by its folder name.
                assertTrue(report, report.contains("Source folder: /pydev-ls-project/" + folder + "\n"));
            }
            assertTrue(report, report.contains("    " + h.root + "/lib\n"));
            assertTrue(report, report.contains("Version: " + python3("import sys;print('%d.%d' % sys.version_info[:2])")));
            // The directory of os.py is the standard library folder. Replacing "/os.py" with a
            // newline expects it as a whole indented line of the report.
            assertTrue(report, report.contains("    " + python3("import os;print(os.__file__)").replace("/os.py", "\n")));
            assertTrue(report, report.contains("Forced builtins:\n    numpy\n"));
            assertTrue(report, report.contains("${workspaceFolder} = " + h.root + "\n"));
        }
    }

    @Test
    public void interpreterPathEntriesOutsideItBecomeTheProjectFolders() throws Exception {
        try (ServerHarness h = new ServerHarness()) {
            File extra = write(h.tmp, "extra/x.py", "").getParentFile();
            // The wrapper script sets PYTHONPATH and then execs python3, so the interpreter's own
            // sys.path gains a folder that lies outside it.
            File python = write(h.tmp, "py/python", "#!/bin/sh\nPYTHONPATH=" + extra + " exec python3 \"$@\"\n");
            python.setExecutable(true);
            h.initialize();
            configure(h, Map.of("pythonExecutable", python.getPath()));
            String report = showConfig(h);
            // That folder is reported under the pythonPath config heading with "exists", and is
            // linked as a source folder, while nothing is linked as /pydev-ls-project/root.
            assertTrue(report, report.contains("(python.pydev.pythonPath config from VSCode):\n    " + extra + " exists"));
            assertTrue(report, report.contains("Source folder: /pydev-ls-project/extra\n"));
            assertFalse(report, report.contains("Source folder: /pydev-ls-project/root\n"));
        }
    }

    @Test
    public void pathThatIsNoPythonGivesErrorNotification() throws Exception {
        try (ServerHarness h = new ServerHarness()) {
            File notPython = write(h.root, "notpython", "just text");
            h.initialize();
            // The ${workspaceFolder} variable is expanded first, so the error message names the
            // absolute path of the text file.
            configure(h, Map.of("pythonExecutable", "${workspaceFolder}/notpython"));
            var msg = ServerHarness.waitFor("error", 30000,
                    () -> h.client.shownMessages.stream().filter(m -> m.getType() == MessageType.Error).findFirst().orElse(null));
            assertTrue(msg.getMessage(), msg.getMessage().contains("the python interpreter: " + notPython + " does not seem valid"));
        }
    }

    @Test
    public void interpreterAndPathRebuildReportProgress() throws Exception {
        try (ServerHarness h = new ServerHarness()) {
            h.initialize();
            configure(h, Map.of("pythonExecutable", "python3"));
            List<String> reports = new ArrayList<>();
            // The lambda rebuilds reports from the client's list on every poll, which is why it
            // clears them first. It returns null until the rebuild start and at least two reports
            // after it are present, and an empty string once they are.
            ServerHarness.waitFor("rebuild end", 30000, () -> {
                reports.clear();
                for (StatusReport r : h.client.statusReports) {
                    reports.add(r.getType() + ":" + r.getMessage());
                }
                int j = reports.indexOf("START_PROGRESS:Rebuilding python path: pydev-ls-project");
                return j >= 0 && reports.size() > j + 2 ? "" : null;
            });
            int i = reports.indexOf("START_PROGRESS:Getting information on interpreter: python3");
            int j = reports.indexOf("START_PROGRESS:Rebuilding python path: pydev-ls-project");
            // The interpreter-info progress must come before the rebuild. It is followed by a
            // report that starts with the version, for example "Python 3.12", and then by an end.
            assertTrue(reports.toString(), i >= 0 && j > i && reports.get(i + 1).startsWith("PROGRESS:Python 3."));
            assertEquals(List.of("END_PROGRESS:", "PROGRESS:Python path folder: " + h.root, "END_PROGRESS:"),
                    List.of(reports.get(i + 2), reports.get(j + 1), reports.get(j + 2)));
        }
    }

    @Test
    public void condaEnvironmentsAndClearCaches() throws Exception {
        try (ServerHarness h = new ServerHarness()) {
            // There are three envs with mixed-case names, plus envs/nopython, which has no
            // bin/python.
            File conda = conda(h, "zeta", "Alpha", "beta");
            new File(conda.getParentFile(), "envs/nopython").mkdirs();
            File kept = write(h.root, "keep.py", "");
            h.initialize();
            ServerHarness.PyDevServer server = h.launcher.getRemoteProxy();
            // Without python.pydev.conda.location the request still completes, with success false
            // and a message naming that setting.
            JsonObject failure = new Gson().toJsonTree(server.listCondaEnvironments().get()).getAsJsonObject();
            assertFalse(failure.get("success").getAsBoolean());
            assertTrue(failure.get("message").getAsString().contains("python.pydev.conda.location"));

            // Flat form of the dotted key.
            configure(h, Map.of("pythonExecutable", "python3", "conda.location", conda.getPath()));
            // Only envs that hold bin/python are listed. They come back as Alpha, beta, zeta,
            // ordered without regard to case, each with its python under the conda folder.
            JsonObject envs = new Gson().toJsonTree(server.listCondaEnvironments().get()).getAsJsonObject();
            assertTrue(envs.get("success").getAsBoolean());
            List<String> names = new ArrayList<>();
            for (JsonElement e : envs.getAsJsonArray("result")) {
                names.add(e.getAsJsonObject().get("name").getAsString());
                assertEquals(conda.getParent() + "/envs/" + names.get(names.size() - 1) + "/bin/python",
                        e.getAsJsonObject().get("executable").getAsString());
            }
            assertEquals(List.of("Alpha", "beta", "zeta"), names);

            assertTrue(new File(h.tmp, "ws/pydev-ls-project").isDirectory());
            // clearCaches answers with the folders it cleared. It removes the workspace project
            // folder under ws but leaves files in the workspace root alone.
            assertEquals(List.of(new File(h.tmp, "ws").getPath()), server.clearCaches().get());
            assertFalse(new File(h.tmp, "ws/pydev-ls-project").exists());
            assertTrue(kept.exists());
            // The default project stays, and its workspace project is created again on next use.
            int before = h.client.projectsUpdated.size();
            // Configuring again must produce a new projects-updated notification beyond the count
            // taken before, and must rebuild ws/pydev-ls-project.
            configure(h, Map.of("pythonExecutable", "python3"));
            ServerHarness.waitFor("projects updated", 30000,
                    () -> h.client.projectsUpdated.size() > before ? true : null);
            ServerHarness.waitFor("default project", 30000,
                    () -> new File(h.tmp, "ws/pydev-ls-project").isDirectory() ? true : null);
        }
    }

    @Test
    public void interpreterInfoHeuristics() throws Exception {
        try (ServerHarness h = new ServerHarness()) {
            File r = h.root;
            // In proj, mypy_path "src:lib" supplies the source folders, and a .venv with
            // pyvenv.cfg supplies the interpreter.
            write(r, "proj/pyproject.toml", "[tool.mypy]\nmypy_path = \"src:lib\"\n");
            write(r, "proj/.venv/pyvenv.cfg", "");
            // A venv's python is a link to the base interpreter.
            new File(r, "proj/.venv/bin").mkdirs();
            // The link's target is /bin/sh, yet the expected interpreter is the link path itself,
            // so the path is used without resolving the link.
            Files.createSymbolicLink(new File(r, "proj/.venv/bin/python").toPath(), Path.of("/bin/sh"));
            write(r, "proj/src/pkg/m.py", "");
            // In cproj, the poetry name matches the conda env myenv, and packages' "from" gives
            // lib as the only source folder.
            write(r, "cproj/pyproject.toml", "[tool.poetry]\nname = \"myenv\"\npackages = [{ include = \"x\", from = \"lib\" }]\n");
            write(r, "cproj/lib/x/a.py", "");
            // An empty pyproject.toml gives no interpreter, and src and tests become the source
            // folders. robot.yaml instead makes the server ask the client.
            write(r, "plain/pyproject.toml", "");
            write(r, "plain/src/p.py", "");
            write(r, "plain/tests/t.py", "");
            write(r, "robo/robot.yaml", "");
            write(r, "robo/r.py", "");
            File conda = conda(h, "myenv");
            // The client answers every command it is asked to run with this map, which supplies
            // the interpreter, its environment and extra path entries for robo.
            h.client.commandAnswer = c -> Map.of("success", true, "result", Map.of("pythonExe", "/robo/python",
                    "environ", Map.of("A", "1"), "additionalPythonpathEntries", List.of(r + "/robo/lib")));
            h.initialize();
            // Nested form of the dotted key.
            configure(h, Map.of("conda", Map.of("location", conda.getPath())));

            JsonObject info = info(h, r + "/proj/src/pkg/m.py");
            assertEquals(r + "/proj/.venv/bin/python", info.get("pythonInterpreter").getAsString());
            assertEquals(r + "/proj", info.get("rootPath").getAsString());
            assertEquals(List.of(r + "/proj/lib", r + "/proj/src"), folders(info));

            info = info(h, r + "/cproj/lib/x/a.py");
            assertEquals(conda.getParent() + "/envs/myenv/bin/python", info.get("pythonInterpreter").getAsString());
            assertEquals(List.of(r + "/cproj/lib"), folders(info));

            info = info(h, r + "/plain/src/p.py");
            assertFalse(info.has("pythonInterpreter"));
            assertEquals(List.of(r + "/plain/src", r + "/plain/tests"), folders(info));

            info = info(h, r + "/robo/r.py");
            assertEquals("sema4ai.resolveInterpreter", h.client.clientCommands.get(0).getCommand());
            assertEquals("/robo/python", info.get("pythonInterpreter").getAsString());
            assertEquals("1", info.getAsJsonObject("environ").get("A").getAsString());
            assertEquals(List.of(r + "/robo/lib"), folders(info));

            // A file at the root, under no marker, gives a JSON null instead of an object.
            assertTrue(command(h, "pydev.getPyInterpreterInfo", Map.of("targetUri", r.toURI() + "top.py")).isJsonNull());
            // The bad argument lists are: none at all, a map without targetUri, and a plain
            // string. Each must fail with an error whose data names the command.
            for (Object[] bad : new Object[][] { {}, { Map.of("uri", "x") }, { "x" } }) {
                try {
                    command(h, "pydev.getPyInterpreterInfo", bad);
                    fail("no error for: " + List.of(bad));
                } catch (ExecutionException e) {
                    // The failure from the future wraps a ResponseErrorException, and its error
                    // data carries the message the test checks.
                    String data = String.valueOf(((ResponseErrorException) e.getCause()).getResponseError().getData());
                    assertTrue(data, data.contains("when calling: pydev.getPyInterpreterInfo"));
                }
            }
        }
    }

    /**
     * The path becomes a file: URI, because the command takes targetUri as a URI, not as a file
     * path.
     */
    private static JsonObject info(ServerHarness h, String path) throws Exception {
        return command(h, "pydev.getPyInterpreterInfo", Map.of("targetUri", new File(path).toURI().toString()))
                .getAsJsonObject();
    }

    /**
     * sourceFolders is a JSON array of strings, read into a plain List so it compares equal to
     * List.of of strings.
     */
    private static List<?> folders(JsonObject info) {
        return new Gson().fromJson(info.get("sourceFolders"), List.class);
    }
}

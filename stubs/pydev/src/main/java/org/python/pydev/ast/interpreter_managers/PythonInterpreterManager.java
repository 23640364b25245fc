// Stand-in for the code model's Python interpreter manager: creates the interpreter information by
// running the given executable for its version and sys.path.
package org.python.pydev.ast.interpreter_managers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.python.pydev.core.CorePlugin;
import org.python.pydev.shared_core.global_feedback.GlobalFeedback;
import org.python.pydev.shared_core.progress.CancelException;
import org.python.pydev.shared_core.structure.Tuple;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class PythonInterpreterManager extends AbstractInterpreterManager {

    private static final String INFO_SCRIPT = "import sys, json; print(json.dumps({'executable': sys.executable, "
            + "'version': '%d.%d' % sys.version_info[:2], 'path': sys.path}))";

    public PythonInterpreterManager(IEclipsePreferences preferences) {
        super(preferences);
    }

    /**
     * Runs the executable to get its version and sys.path, reporting start, progress and end to
     * the global feedback listeners.
     *
     * @return the info (named after the executable) and the output of the run.
     * @throws CoreException when the executable can't be run or gives no information (and
     *         errorCreatingInterpreterInfo gives no replacement).
     */
    public static Tuple<InterpreterInfo, String> doCreateInterpreterInfo(String executable, IProgressMonitor monitor,
            boolean askUser) throws CoreException {
        String output = "";
        String error;
        GlobalFeedback.start("Getting information on interpreter: " + executable);
        try {
            if (monitor != null) {
                monitor.setTaskName("Getting information on: " + executable);
            }
            // This stub runs the inline INFO_SCRIPT to read version and sys.path, whereas PyDev
            // runs the interpreterInfo.py script it ships under pysrc.
            Process process = new ProcessBuilder(executable, "-c", INFO_SCRIPT)
                    .directory(new File(System.getProperty("java.io.tmpdir"))).redirectErrorStream(true).start();
            process.getOutputStream().close();
            output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (!process.waitFor(60, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
            String lastLine = output.substring(output.lastIndexOf('\n') + 1);
            JsonObject json = JsonParser.parseString(lastLine).getAsJsonObject();
            List<String> allChoices = new ArrayList<>();
            for (JsonElement e : json.getAsJsonArray("path")) {
                String entry = e.getAsString();
                // The current folder is not part of the interpreter.
                if (!entry.isEmpty() && new File(entry).isAbsolute()) {
                    allChoices.add(entry);
                }
            }
            List<String> selected = new ArrayList<>();
            for (String entry : allChoices) {
                if (new File(entry).exists()) {
                    selected.add(entry);
                }
            }
            if (InterpreterInfo.selectLibraries != null) {
                selected = InterpreterInfo.selectLibraries.select(selected, allChoices);
            }
            InterpreterInfo info = new InterpreterInfo(json.get("version").getAsString(),
                    json.get("executable").getAsString(), selected);
            GlobalFeedback.progress("Python " + info.getVersion() + ": " + info.getExecutableOrJar());
            return new Tuple<>(info, output);
        } catch (CancelException e) {
            error = "Cancelled";
        } catch (IOException | RuntimeException e) {
            error = e.toString() + (output.isEmpty() ? "" : "\nOutput: " + output);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            error = e.toString();
        } finally {
            GlobalFeedback.end();
        }
        InterpreterInfo replacement = null;
        if (errorCreatingInterpreterInfo != null) {
            replacement = errorCreatingInterpreterInfo.apply(executable, error);
        }
        if (replacement != null) {
            return new Tuple<>(replacement, output);
        }
        throw new CoreException(new Status(IStatus.ERROR, CorePlugin.PLUGIN_ID,
                "Unable to get information on interpreter: " + executable + ": " + error));
    }
}

// Stand-in for the code model's conda lookup: finds conda on PATH and lists its environments with
// `conda env list --json`.
package org.python.pydev.ast.package_managers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.python.pydev.ast.interpreter_managers.AbstractInterpreterManager;
import org.python.pydev.shared_core.log.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public class CondaCore {

    /**
     * @return conda found in the folders of PATH, or null.
     */
    public static File findCondaExecutableInSystem() {
        return AbstractInterpreterManager.findInPath("conda");
    }

    /**
     * @return the existing environment folders conda lists (empty when running it fails).
     */
    public static List<File> listCondaEnvironments(File condaExecutable) {
        List<File> ret = new ArrayList<>();
        try {
            Process process = new ProcessBuilder(condaExecutable.toString(), "env", "list", "--json")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            process.getOutputStream().close();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (!process.waitFor(60, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
            for (JsonElement env : JsonParser.parseString(output).getAsJsonObject().getAsJsonArray("envs")) {
                File f = new File(env.getAsString());
                if (f.isDirectory()) {
                    ret.add(f);
                }
            }
        } catch (Exception e) {
            Log.log("Error listing conda environments with: " + condaExecutable, e);
        }
        return ret;
    }

    /**
     * @return for each environment with a python executable, its folder name and that executable.
     */
    public static List<NameAndExecutable> getCondaEnvsAsNameAndExecutable(List<File> condaEnvironments) {
        List<NameAndExecutable> ret = new ArrayList<>();
        boolean windows = File.separatorChar == '\\';
        for (File env : condaEnvironments) {
            File python = windows ? new File(env, "python.exe") : new File(env, "bin/python");
            if (python.isFile()) {
                ret.add(new NameAndExecutable(env.getName(), python.getAbsolutePath()));
            }
        }
        return ret;
    }
}

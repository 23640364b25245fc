/*
 * Answers a client query for the Python setup that applies to a target uri. The first argument
 * must be a JSON object with a string targetUri; this is checked synchronously, then the uri is
 * resolved against the injected project registry in a background computation. The reply maps
 * pythonInterpreter, environ, rootPath and sourceFolders to absolute paths and environment values,
 * or is null when no project matches the uri.
 */
package org.python.pydev.pydev_lsp.commands;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.ExecuteCommandParams;
import org.eclipse.lsp4j.jsonrpc.CompletableFutures;
import org.python.pydev.pydev_lsp.PyDevDocumentLifeCycleHandler;
import org.python.pydev.pydev_lsp.projects.PyDevFoldersSetup;
import org.python.pydev.pydev_lsp.projects.PyDevProjects;
import org.python.pydev.shared_core.io.FileUtils;

public class GetPyInterpreterInfoCommand implements ILSPCommand {

    private PyDevProjects pyDevProjects;

    @Override
    public String getCommandId() {
        return ILSPCommandConstants.PYDEV_GET_PY_INTERPRETER_INFO;
    }

    @Override
    public void setPyDevProjects(PyDevProjects pyDevProjects) {
        this.pyDevProjects = pyDevProjects;
    }

    @Override
    public CompletableFuture<Object> execute(ExecuteCommandParams params) {
        List<Object> arguments = params.getArguments();
        // Argument errors are thrown straight out of execute rather than through the future, so
        // they surface before any async work starts.
        if (arguments.size() == 0) {
            throw new RuntimeException("Expected 1 argument when calling: " + getCommandId());
        }
        Object arg1 = arguments.get(0);
        if (!(arg1 instanceof JsonObject)) {
            throw new RuntimeException("Expected first argument to be a map when calling: " + getCommandId()
                    + " found: " + arg1.getClass() + " - " + arg1.toString());
        }

        JsonObject map = (JsonObject) arg1;
        // Gson returns null here only for an absent key; an explicit JSON null arrives as JsonNull
        // and is rejected by the JsonPrimitive check instead.
        Object targetUri = map.get("targetUri");
        if (targetUri == null) {
            throw new RuntimeException("Expected map to have a 'targetUri' when calling: " + getCommandId());
        }
        // A number or boolean is also a JsonPrimitive, so it passes this check and getAsString
        // later returns its text form.
        if (!(targetUri instanceof JsonPrimitive)) {
            throw new RuntimeException("Expected 'targetUri' to be a string when calling: " + getCommandId()
                    + " found: " + targetUri.getClass() + " - " + targetUri.toString());
        }
        // The project lookup runs through computeAsync so the calling thread is not held while
        // project info is computed.
        return CompletableFutures.computeAsync((cc) -> {
            try {
                Optional<PyDevFoldersSetup.ProjectInfo> info = pyDevProjects
                        .computeProjectInfo(((JsonPrimitive) targetUri).getAsString());
                if (info.isEmpty()) {
                    return null;
                }
                PyDevFoldersSetup.ProjectInfo projectInfo = info.get();
                HashMap<Object, Object> ret = new HashMap<>();
                // File paths are converted to absolute path strings so the reply holds plain text
                // values.
                ret.put("pythonInterpreter", FileUtils.getFileAbsolutePath(projectInfo.pythonInterpreter));
                ret.put("environ", projectInfo.environ);
                ret.put("rootPath", FileUtils.getFileAbsolutePath(projectInfo.dirPath.toFile()));
                // One absolute path per source folder, in the order the project info lists them.
                ret.put("sourceFolders",
                        projectInfo.sourceFolders.stream().map(s -> FileUtils.getFileAbsolutePath(s.toFile())).toList());
                return ret;
            } catch (PyDevDocumentLifeCycleHandler.UnableToConvertUriToFile e) {
                // Wrapping the checked conversion failure makes the future complete exceptionally.
                throw new RuntimeException(e);
            }
        });
    }

}

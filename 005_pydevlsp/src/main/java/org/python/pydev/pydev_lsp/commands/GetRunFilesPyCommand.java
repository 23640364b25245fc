/*
 * Returns to the client the absolute path of the runfiles.py script found among the core plugin's
 * Python sources, as an already completed future; if the script cannot be located the error is
 * logged and rethrown unchecked.
 */
package org.python.pydev.pydev_lsp.commands;

import java.io.File;
import java.util.concurrent.CompletableFuture;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.lsp4j.ExecuteCommandParams;
import org.python.pydev.core.CorePlugin;
import org.python.pydev.core.log.Log;
import org.python.pydev.shared_core.io.FileUtils;

public class GetRunFilesPyCommand implements ILSPCommand {

    @Override
    public String getCommandId() {
        return ILSPCommandConstants.PYDEV_GET_RUNFILES_PY;
    }

    @Override
    public CompletableFuture<Object> execute(ExecuteCommandParams params) {
        try {
            File f = CorePlugin.getScriptWithinPySrc("runfiles.py");
            return CompletableFuture.completedFuture(FileUtils.getFileAbsolutePath(f));
        } catch (CoreException e) {
            Log.log(e);
            throw new RuntimeException(e);
        }
    }

}

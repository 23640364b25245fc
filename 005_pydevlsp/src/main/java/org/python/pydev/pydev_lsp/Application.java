/*
 * Starts and stops the PyDev language-server process. On start it logs the workspace instance
 * location and hands itself to the plugin, which launches the server. On exit it shuts down the
 * server if one exists, then all shells, then saves each initialized nature's AST manager, and
 * only then runs the base class exit.
 */
package org.python.pydev.pydev_lsp;

import java.io.IOException;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ls.core.AbstractLanguageServerApplication;
import org.eclipse.ls.core.LSPLog;
import org.eclipse.osgi.service.datalocation.Location;
import org.python.pydev.ast.codecompletion.shell.ShellsContainer;
import org.python.pydev.core.log.Log;
import org.python.pydev.plugin.nature.PythonNature;

//the entry point of the LSP process
public class Application extends AbstractLanguageServerApplication {
    @Override
    protected void createAndConnect() throws IOException {
        Location instanceLoc = Platform.getInstanceLocation();
        LSPLog.logInfo("Instance location: " + instanceLoc.getURL());
        PyDevLanguageServerPlugin.startLanguageServer(this);
    }

    @Override
    public void exit() {
        PyDevLanguageServer languageServer = PyDevLanguageServerPlugin.getLanguageServer();
        if (languageServer != null) {
            languageServer.shutdown();
        }
        // Shell and nature-saving failures are only logged, so natures are still saved and the
        // base exit still runs.
        try {
            ShellsContainer.shutdownAllShells();
        } catch (Exception e) {
            Log.log(e);
        }
        //Save the initialized natures.
        for (PythonNature nature : PythonNature.getInitializedPythonNatures()) {
            try {
                nature.saveAstManager();
            } catch (Exception e) {
                Log.log(e);
            }
        }
        super.exit();
    }
}

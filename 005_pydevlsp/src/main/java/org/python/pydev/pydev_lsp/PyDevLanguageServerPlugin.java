/*
 * OSGi activator that prepares the PyDev core for running headless as a language server and then
 * opens the JSON-RPC connection. start sets workspace preferences, schedules a full workspace
 * refresh, installs non-interactive hooks for interpreter setup, and records the bundle context
 * and a static instance. The application must call startLanguageServer afterwards; it fails if the
 * plugin has not started. That call builds a PyDevLanguageServer, attaches the remote client, and
 * only then starts listening. stop clears the statics, so the static getters return null and
 * getVersion returns "Unknown".
 */
package org.python.pydev.pydev_lsp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.ls.core.ConnectionStreamFactory;
import org.eclipse.ls.core.EnhancedLanguageClient;
import org.eclipse.ls.core.ParentProcessWatcher;
import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.python.pydev.ast.interpreter_managers.AbstractInterpreterManager;
import org.python.pydev.ast.interpreter_managers.InterpreterInfo;
import org.python.pydev.ast.interpreter_managers.InterpreterManagersAPI;
import org.python.pydev.ast.interpreter_managers.IronpythonInterpreterManager;
import org.python.pydev.ast.interpreter_managers.JythonInterpreterManager;
import org.python.pydev.ast.interpreter_managers.PythonInterpreterManager;
import org.python.pydev.core.CorePlugin;
import org.python.pydev.core.preferences.PydevPrefs;
import org.python.pydev.core.proposals.CompletionProposalFactory;
import org.python.pydev.pydev_lsp.completions.PyDevLSPCompletionProposalFactory;
import org.python.pydev.shared_core.log.Log;
import org.python.pydev.shared_core.progress.CancelException;

/**
 * The activator class controls the plug-in life cycle
 */
@SuppressWarnings("restriction")
public class PyDevLanguageServerPlugin extends Plugin {

    // The plug-in ID
    public static final String PLUGIN_ID = "org.python.pydev.pydev_lsp"; //$NON-NLS-1$

    /**
     * Set in start and cleared in stop; getVersion and getFile depend on it.
     */
    private static BundleContext context;

    // The shared instance
    private static PyDevLanguageServerPlugin pluginInstance;
    /**
     * Only set by startLanguageServer, so it stays null between start and that call.
     */
    private Application application;
    private PyDevLanguageServer languageServer;

    static BundleContext getContext() {
        return context;
    }

    public static Application getApplication() {
        // Returns null while the plugin is not started instead of throwing.
        return pluginInstance == null ? null : pluginInstance.application;
    }

    public static PyDevLanguageServer getLanguageServer() {
        return pluginInstance == null ? null : pluginInstance.languageServer;
    }

    public static void setLanguageServer(PyDevLanguageServer languageServer) {
        // Dereferences pluginInstance directly, so it must only be called between start and stop.
        pluginInstance.languageServer = languageServer;
    }

    @Override
    public void start(BundleContext bundleContext) throws Exception {
        // The PyDev preferences node is read here and later shared by all three interpreter
        // managers.
        IEclipsePreferences p = PydevPrefs.getEclipsePreferences();

        IEclipsePreferences preferences = InstanceScope.INSTANCE.getNode("org.eclipse.core.resources");
        // Forces UTF-8 as the workspace encoding and turns on auto refresh and lightweight auto
        // refresh before any resource is touched.
        preferences.put(ResourcesPlugin.PREF_ENCODING, "UTF-8");
        preferences.put(ResourcesPlugin.PREF_AUTO_REFRESH, "true");
        preferences.put(ResourcesPlugin.PREF_LIGHTWEIGHT_AUTO_REFRESH, "true");

        IContainer container = ResourcesPlugin.getWorkspace().getRoot();
        // Refreshes the whole workspace tree in the background so that resources changed on disk
        // since the last run are picked up.
        Job refreshJob = new WorkspaceJob("Refresh") {
            @Override
            public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
                container.refreshLocal(IResource.DEPTH_INFINITE, monitor);
                return Status.OK_STATUS;
            }

        };
        // Using the root as the scheduling rule keeps this refresh from running at the same time
        // as other jobs that lock the workspace root.
        refreshJob.setRule(container);
        refreshJob.schedule();

        CompletionProposalFactory.set(new PyDevLSPCompletionProposalFactory());
        CorePlugin.pydevStatelocation = Platform.getStateLocation(bundleContext.getBundle()).toFile();

        // Non-interactive library selection: the ordered entries are returned unchanged and the
        // choices are only logged, so no prompt is needed.
        InterpreterInfo.selectLibraries = new InterpreterInfo.IPythonSelectLibraries() {

            @Override
            public List<String> select(List<String> orderedEntries, List<String> allChoices) throws CancelException {
                Log.log("select: " + orderedEntries + " toAsk: " + allChoices);
                return orderedEntries;
            }
        };
        // Errors while creating interpreter info are logged, and null is returned instead of
        // asking the user.
        AbstractInterpreterManager.errorCreatingInterpreterInfo = (s, err) -> {
            Log.log("Unable to get information on interpreter!" + s + " " + err);
            return null;
        };

        // The statics are only published after the hooks above are installed, so getters called
        // afterwards see a configured plugin.
        PyDevLanguageServerPlugin.context = bundleContext;
        PyDevLanguageServerPlugin.pluginInstance = this;

        try {
            Bundle resourceBundle = Platform.getBundle("org.eclipse.core.resources");
            // START_TRANSIENT starts the resources bundle for this session without changing its
            // persistent autostart setting.
            resourceBundle.start(Bundle.START_TRANSIENT);
        } catch (BundleException e) {
            Log.log(e);
        }

        // One manager is created for each interpreter kind, all sharing the same preferences node.
        InterpreterManagersAPI.setPythonInterpreterManager(new PythonInterpreterManager(p));
        InterpreterManagersAPI.setJythonInterpreterManager(new JythonInterpreterManager(p));
        InterpreterManagersAPI.setIronpythonInterpreterManager(new IronpythonInterpreterManager(p));

    }

    public static PyDevLanguageServerPlugin getDefault() {
        return pluginInstance;
    }

    static void startLanguageServer(Application application) throws IOException {
        // Requires start to have run first; otherwise it throws instead of creating a connection
        // with no plugin state.
        if (PyDevLanguageServerPlugin.pluginInstance != null) {
            PyDevLanguageServerPlugin.pluginInstance.application = application;
            PyDevLanguageServerPlugin.pluginInstance.startConnection(application);
        } else {
            throw new RuntimeException("Error starting language server: pluginInstance == null.");
        }
    };

    /**
     * This connection creates a connection with the LSP, should only be called after plugin start
     */
    private void startConnection(Application application) throws IOException {
        // The newly created server is stored in the field, which is what getLanguageServer returns
        // from then on.
        languageServer = new PyDevLanguageServer();
        ConnectionStreamFactory connectionStreamFactory = new ConnectionStreamFactory();
        InputStream in = connectionStreamFactory.getInputStream();
        OutputStream out = connectionStreamFactory.getOutputStream();
        ExecutorService executorService = Executors.newCachedThreadPool();
        // The cached pool runs the incoming messages, and the ParentProcessWatcher built from the
        // application wraps the message handling.
        Launcher<EnhancedLanguageClient> serverLauncher = Launcher.createLauncher(languageServer,
                EnhancedLanguageClient.class, in, out, executorService, new ParentProcessWatcher(application));

        EnhancedLanguageClient client = serverLauncher.getRemoteProxy();
        // The client is attached before startListening, so connectClient has already run when the
        // first initialize request arrives.
        languageServer.connectClient(client, application);
        serverLauncher.startListening();

    }

    @Override
    public void stop(BundleContext bundleContext) throws Exception {
        // After this, getVersion returns "Unknown", the static getters return null, and getFile
        // can no longer find the bundle.
        PyDevLanguageServerPlugin.context = null;
        PyDevLanguageServerPlugin.pluginInstance = null;
    }

    public static String getVersion() {
        // Falls back to "Unknown" when called before start or after stop.
        return PyDevLanguageServerPlugin.context == null ? "Unknown"
                : PyDevLanguageServerPlugin.context.getBundle().getVersion().toString();
    }

    public static File getFile(IPath path) {
        try {
            Bundle bundle = PyDevLanguageServerPlugin.context.getBundle();
            // FileLocator.toFileURL resolves the bundle entry to a local file URL, so the returned
            // File points to a real path on disk.
            URL fileURL = FileLocator.find(bundle, path, null);
            return new File(FileLocator.toFileURL(fileURL).getPath());
        } catch (IOException e) {
            // An IOException becomes an unchecked exception whose message names the path.
            throw new RuntimeException("Unable to get path: " + path);
        }
    }

    public static File getPyDevVSCodeUserDir() {
        // Returns the ".pydev_vscode" directory under the user's home and creates it if it is
        // missing. It returns null when user.home is unset, is not a directory, or an error is
        // thrown.
        String userHome = System.getProperty("user.home");
        if (userHome != null) {
            try {
                File f = new File(userHome);
                if (f.isDirectory()) {
                    f = new File(f, ".pydev_vscode");
                    if (!f.exists()) {
                        f.mkdirs();
                    }
                    return f;
                }
            } catch (Throwable t) {
                Log.log(t);
                // return null in this case (unable to create).
            }
        }
        return null;
    }
}

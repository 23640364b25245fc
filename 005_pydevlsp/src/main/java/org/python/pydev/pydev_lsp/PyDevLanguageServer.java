/*
 * Bridges PyDev's Python analysis engine to a language-server client: it advertises capabilities,
 * wires shared project and settings objects into the workspace, text-document and
 * document-lifecycle services, and runs startup and shutdown. connectClient must run before
 * initialize, because initialize hands the lifecycle handler that connectClient creates to the
 * other services. initialize also redirects linter console output to the client and hooks
 * interpreter-change notifications so that open buffers are re-analyzed. Extra JSON-RPC endpoints
 * clear the workspace caches, list conda environments and record the active editor.
 */
package org.python.pydev.pydev_lsp;

import com.python.pydev.analysis.flake8.Flake8Preferences;
import com.python.pydev.analysis.mypy.MypyPreferences;
import com.python.pydev.analysis.pylint.PyLintPreferences;
import com.python.pydev.analysis.ruff.RuffPreferences;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.ls.core.AbstractLanguageServerApplication;
import org.eclipse.ls.core.CancellableProgressMonitor;
import org.eclipse.ls.core.EnhancedClientConnection;
import org.eclipse.ls.core.EnhancedLanguageClient;
import org.eclipse.ls.core.LSPLog;
import org.eclipse.ls.core.LintMessage;
import org.eclipse.ls.core.StatusReport;
import org.eclipse.lsp4j.CodeActionOptions;
import org.eclipse.lsp4j.CodeLensOptions;
import org.eclipse.lsp4j.CompletionOptions;
import org.eclipse.lsp4j.DocumentOnTypeFormattingOptions;
import org.eclipse.lsp4j.ExecuteCommandOptions;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.TextDocumentSyncKind;
import org.eclipse.lsp4j.jsonrpc.CompletableFutures;
import org.eclipse.lsp4j.jsonrpc.services.JsonNotification;
import org.eclipse.lsp4j.jsonrpc.services.JsonRequest;
import org.eclipse.lsp4j.services.LanguageServer;
import org.python.pydev.ast.codecompletion.revisited.SyncSystemModulesManager;
import org.python.pydev.ast.codecompletion.shell.AbstractShell;
import org.python.pydev.ast.interpreter_managers.InterpreterManagersAPI;
import org.python.pydev.ast.interpreter_managers.PyDevCondaPreferences;
import org.python.pydev.ast.package_managers.CondaCore;
import org.python.pydev.ast.package_managers.NameAndExecutable;
import org.python.pydev.core.IInterpreterInfo;
import org.python.pydev.core.IInterpreterManager;
import org.python.pydev.core.IPythonNature;
import org.python.pydev.plugin.nature.IPythonNatureListener;
import org.python.pydev.plugin.nature.PythonNatureListenersManager;
import org.python.pydev.pydev_lsp.commands.ILSPCommand;
import org.python.pydev.pydev_lsp.lic.CheckRegistered;
import org.python.pydev.pydev_lsp.projects.PyDevProjects;
import org.python.pydev.pydev_lsp.settings.PyDevSettings;
import org.python.pydev.shared_core.global_feedback.GlobalFeedback;
import org.python.pydev.shared_core.global_feedback.IGlobalFeedbackListener;
import org.python.pydev.shared_core.log.Log;
import org.python.pydev.shared_core.structure.OrderedSet;

// Called by PyDevLanguageServerPlugin after plugin is initialized
@SuppressWarnings("restriction")
public class PyDevLanguageServer implements LanguageServer {

    /**
     * Set on the first shutdown call so that later calls return at once without repeating the
     * teardown.
     */
    private boolean shutdown = false;
    private EnhancedClientConnection client;

    private final PyDevWorkspaceService pyDevWorkspaceService = new PyDevWorkspaceService();
    private final PyDevTextDocumentService pyDevTextDocumentService = new PyDevTextDocumentService();
    private final PyDevProjects pyDevProjects = new PyDevProjects();
    /**
     * Created in connectClient and only reachable from the services after initialize has injected
     * it into them.
     */
    private PyDevDocumentLifeCycleHandler documentLifeCycleHandler;
    private AbstractLanguageServerApplication server;
    private final PyDevSettings pyDevSettings = new PyDevSettings();

    /**
     * Registered with the nature listeners in initialize and removed again in shutdown.
     */
    private ForceAnalysisOnInterpreterChange forceAnalysisOnInterpreterChange = new ForceAnalysisOnInterpreterChange();

    public PyDevProjects getPyDevProjects() {
        return pyDevProjects;
    }

    public EnhancedClientConnection getClient() {
        return client;
    }

    public void connectClient(EnhancedLanguageClient client, AbstractLanguageServerApplication server) {
        // Forwards PyDev's global job feedback (start, progress, end) to the client as status
        // reports.
        GlobalFeedback.GLOBAL_LISTENERS.add(new GlobalFeedbackListener(client));
        // Global static flag, turned on here before any client request is served.
        SyncSystemModulesManager.ALWAYS_APPLY_ALL_CHANGES_WITHOUT_ASKING = true;
        this.server = server;
        this.client = new EnhancedClientConnection(client);
        // The handler gets the wrapped connection, not the raw proxy, so diagnostics and other
        // messages it sends go through the same EnhancedClientConnection.
        documentLifeCycleHandler = new PyDevDocumentLifeCycleHandler(this.client);
        pyDevTextDocumentService.setDocumentLifeCycleHandler(documentLifeCycleHandler);
    }

    public static final String QUICK_FIX_IMPORT_COMMAND_ID = "pydev.edit.quickFixImport";
    public static final String PYDEV_EDITOR_NEXT_METHOD_OR_CLASS_INTERNAL = "pydev.editor.nextMethodOrClass.internal";
    public static final String PYDEV_EDITOR_PREV_METHOD_OR_CLASS_INTERNAL = "pydev.editor.prevMethodOrClass.internal";

    @Override
    public CompletableFuture<InitializeResult> initialize(InitializeParams params) {

        // Registered before anything else, so any Python path rebuild from here on triggers
        // re-analysis of the open buffers.
        PythonNatureListenersManager.addPythonNatureListener(forceAnalysisOnInterpreterChange);

        Integer processId = params.getProcessId();
        LSPLog.logInfo("Initializing PyDev Language Server " + PyDevLanguageServerPlugin.getVersion()
                + "\nParent process id: " + processId);
        // When a parent process id is given, it is passed to the application, which can use it to
        // tell when the parent process is gone.
        if (processId != null) {
            PyDevLanguageServerPlugin.getApplication().setParentProcessId(processId);
        }

        OrderedSet<File> rootFolders = getRootFolders(params);
        pyDevSettings.setRootFolders(rootFolders);
        LSPLog.logInfo("Root folders: " + rootFolders);

        InitializeResult result = new InitializeResult();

        ServerCapabilities serverCapabilities = new ServerCapabilities();
        // The workspace service's own command list becomes the executeCommand capability, so every
        // command it can run is advertised to the client.
        ILSPCommand[] commands = pyDevWorkspaceService.getCommands();
        List<String> commandIds = new ArrayList<>();
        for (ILSPCommand ilspCommand : commands) {
            commandIds.add(ilspCommand.getCommandId());
        }

        serverCapabilities.setExecuteCommandProvider(new ExecuteCommandOptions(commandIds));
        serverCapabilities.setTextDocumentSync(TextDocumentSyncKind.Incremental);
        // Completion is requested on "." and "(", and the true flag advertises resolve support for
        // completion items.
        serverCapabilities.setCompletionProvider(new CompletionOptions(true, Arrays.asList(".", "(")));
        serverCapabilities.setDefinitionProvider(true);
        serverCapabilities.setDocumentSymbolProvider(true);
        serverCapabilities.setCodeLensProvider(new CodeLensOptions(false));
        serverCapabilities.setDocumentFormattingProvider(true);
        serverCapabilities.setDocumentRangeFormattingProvider(true);
        // On-type formatting fires on "(" and also on space, colon and both line-ending
        // characters.
        DocumentOnTypeFormattingOptions documentOnTypeFormattingProvider = new DocumentOnTypeFormattingOptions("(");
        documentOnTypeFormattingProvider.setMoreTriggerCharacter(Arrays.asList(" ", ":", "\n", "\r"));
        serverCapabilities.setDocumentOnTypeFormattingProvider(documentOnTypeFormattingProvider);
        serverCapabilities.setWorkspaceSymbolProvider(true);
        serverCapabilities.setReferencesProvider(true);
        // Only quickfix and refactor kinds are offered; with resolve enabled, the client can fetch
        // the details of an action later.
        CodeActionOptions codeActionOptions = new CodeActionOptions(Arrays.asList("quickfix", "refactor"));
        codeActionOptions.setResolveProvider(true);
        serverCapabilities.setCodeActionProvider(codeActionOptions);

        result.setCapabilities(serverCapabilities);

        // All three services and the handler get the same PyDevProjects and PyDevSettings
        // instances, so project roots and settings stay consistent across requests.
        pyDevProjects.setRootFolders(rootFolders.stream().map(x -> x.toPath()).collect(Collectors.toList()));
        documentLifeCycleHandler.setPyDevProjects(pyDevProjects);
        pyDevTextDocumentService.setPyDevProjects(pyDevProjects);
        pyDevWorkspaceService.setPyDevProjects(pyDevProjects);
        pyDevWorkspaceService.setClient(client);

        documentLifeCycleHandler.setPyDevSettings(pyDevSettings);
        pyDevTextDocumentService.setPyDevSettings(pyDevSettings);
        pyDevWorkspaceService.setPyDevSettings(pyDevSettings);

        pyDevWorkspaceService.setDocumentLifeCycleHandler(documentLifeCycleHandler);

        // Turns on auto build and auto refresh, and allows linked resources, in the instance-scope
        // resources preferences.
        IEclipsePreferences preferences = InstanceScope.INSTANCE.getNode("org.eclipse.core.resources");
        preferences.putBoolean(ResourcesPlugin.PREF_AUTO_BUILDING, true);
        preferences.putBoolean(ResourcesPlugin.PREF_AUTO_REFRESH, true);
        preferences.putBoolean("description.disableLinking", false);

        // Linter console output is forwarded to the client as lint messages.
        PyLintPreferences.createPyLintStream = project -> {
            // The project is cast to IAdaptable unchecked; returning null when the console option
            // is off means no stream is created for that project.
            IAdaptable adapt = (IAdaptable) project;
            if (PyLintPreferences.useConsole(adapt)) {
                return (String s) -> {
                    client.sendLintMessage(new LintMessage("PyLint", s));
                };
            }
            return null;
        };

        Flake8Preferences.createFlake8Stream = project -> {
            IAdaptable adapt = (IAdaptable) project;
            if (Flake8Preferences.useFlake8Console(adapt)) {
                return (String s) -> {
                    client.sendLintMessage(new LintMessage("Flake8", s));
                };
            }
            return null;
        };

        MypyPreferences.createMypyStream = project -> {
            IAdaptable adapt = (IAdaptable) project;
            if (MypyPreferences.useMypyConsole(adapt)) {
                return (String s) -> {
                    client.sendLintMessage(new LintMessage("Mypy", s));
                };
            }
            return null;
        };

        RuffPreferences.createRuffStream = project -> {
            IAdaptable adapt = (IAdaptable) project;
            if (RuffPreferences.useRuffConsole(adapt)) {
                return (String s) -> {
                    client.sendLintMessage(new LintMessage("Ruff", s));
                };
            }
            return null;
        };

        // Registration check runs on its own thread, after pausing about one second while holding
        // this server's monitor, so the initialize reply is not delayed.
        new Thread(() -> {
            synchronized (this) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // ignore
                }
            }
            CheckRegistered r = new CheckRegistered(client);
            r.check();
        }).start();

        // The result is built synchronously, so the future is already complete when returned.
        return CompletableFuture.completedFuture(result);
    }

    /**
     * Reads root folders from initializationOptions.workspaceFolders; if the options are a map
     * without such an array, it falls back to the request's rootUri. If the options are not a map
     * at all, no folder is added. Each bad entry is logged and skipped, so two valid URIs and one
     * malformed one yield two folders, in order.
     */
    private OrderedSet<File> getRootFolders(InitializeParams params) {
        OrderedSet<File> rootFolders = new OrderedSet<>();
        try {

            JsonOrRawFacade initializationOptions = new JsonOrRawFacade(params.getInitializationOptions());

            if (initializationOptions.isMap()) {
                JsonOrRawFacade ws = initializationOptions.get("workspaceFolders");
                if (ws.isArray()) {
                    for (JsonOrRawFacade string : ws.asIterable()) {
                        try {
                            URI uri = string.asURI();
                            File file = URIUtil.toFile(uri);
                            rootFolders.add(file);
                        } catch (Exception e) {
                            Log.log(e);
                        }
                    }
                } else {
                    try {
                        String rootUri = params.getRootUri();
                        if (rootUri != null) {
                            URI uri = new URI(rootUri);
                            File file = URIUtil.toFile(uri);
                            rootFolders.add(file);
                        }
                    } catch (Exception e) {
                        Log.log(e);
                    }
                }
            }
        } catch (Exception e) {
            Log.log(e);
        }
        // An empty result is allowed: it only means no folder is treated as user code.
        if (rootFolders.isEmpty()) {
            LSPLog.logInfo("No workspace folders or root uri was defined (no folder will be considered user code).");
        }
        return rootFolders;
    }

    @Override
    public CompletableFuture<Object> shutdown() {

        if (shutdown) {
            return CompletableFuture.completedFuture(new Object());
        }
        shutdown = true;
        LSPLog.logInfo("Shutting down PyDev Language Server " + PyDevLanguageServerPlugin.getVersion());
        // Teardown runs asynchronously: the listener is removed, all Python shells are stopped,
        // and the workspace is saved with a monitor tied to the request's cancel checker. Only
        // then does server.exit() run.
        return CompletableFutures.computeAsync(cc -> {
            try {
                PythonNatureListenersManager.removePythonNatureListener(forceAnalysisOnInterpreterChange);
            } catch (Exception e) {
                Log.log(e);
            }

            AbstractShell.shutdownAllShells();

            try {
                // Saving before exit keeps the workspace state on disk; if the save fails, it is
                // logged and exit still proceeds.
                ResourcesPlugin.getWorkspace().save(true, new CancellableProgressMonitor(cc));
            } catch (CoreException e) {
                Log.log(e);
            }
            if (server != null) {
                server.exit();
            }
            return new Object();
        });
    }

    @Override
    public void exit() {
        LSPLog.logInfo("Exit");
        // Acts as a watchdog: if the process is still running one minute after exit,
        // System.exit(1) ends it.
        Executors.newSingleThreadScheduledExecutor().schedule(() -> {
            LSPLog.logInfo("Forcing exit (1 min elapsed after shutdown).");
            System.exit(1);
        }, 1, TimeUnit.MINUTES);
    }

    @Override
    public PyDevTextDocumentService getTextDocumentService() {
        return pyDevTextDocumentService;
    }

    @Override
    public PyDevWorkspaceService getWorkspaceService() {
        return pyDevWorkspaceService;
    }

    public PyDevDocumentLifeCycleHandler getDocumentLifeCycleHandler() {
        return this.documentLifeCycleHandler;
    }

    /**
     * Resets server state: each top-level workspace resource is deleted, the Python interpreter
     * list is emptied, and the project caches are cleared. The reply holds the workspace root path
     * only if that directory still exists on disk, or is empty otherwise.
     */
    @SuppressWarnings({ "unused" })
    @JsonRequest("clearCaches")
    CompletableFuture<List<String>> clearCaches() {

        // First clear this directory
        IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
        File workspaceRootLocation = workspaceRoot.getLocation().toFile();
        LSPLog.logInfo("Clearing projects from: " + workspaceRootLocation);

        NullProgressMonitor nullProgressMonitor = new NullProgressMonitor();
        try {
            // Refreshes one level first so that members() also sees projects that were created on
            // disk since the last refresh.
            workspaceRoot.refreshLocal(IResource.DEPTH_ONE, nullProgressMonitor);
        } catch (CoreException e) {
            LSPLog.log(e);
        }
        try {
            IResource[] members = workspaceRoot.members();
            int len = members.length;

            // A failure while deleting one member jumps to the catch below, so the remaining
            // members are not deleted in that call.
            for (int i = 0; i < len; i++) {
                IResource member = members[i];
                LSPLog.logInfo("Removing project: " + member.getName());
                member.delete(true, nullProgressMonitor);
            }
        } catch (CoreException e) {
            LSPLog.log(e);
        }

        try {
            IInterpreterManager pythonInterpreterManager = InterpreterManagersAPI.getPythonInterpreterManager();
            // Sets an empty interpreter array and an empty set, which leaves no Python interpreter
            // configured.
            pythonInterpreterManager.setInfos(new IInterpreterInfo[0], new HashSet<>(), nullProgressMonitor);
        } catch (Exception e) {
            LSPLog.log(e);
        }
        this.pyDevProjects.clearCaches();

        List<String> ret = new ArrayList<>();
        if (workspaceRootLocation.exists()) {
            ret.add(workspaceRootLocation.toString());
        }
        return CompletableFuture.completedFuture(ret);
    }

    @SuppressWarnings("unused")
    @JsonRequest("listCondaEnvironments")
    CompletableFuture<ActionResult<java.util.List<NameAndExecutable>>> listCondaEnvironments() {
        // The executable configured in the preferences is preferred over a system lookup; if
        // neither is found, the result is a failure message rather than an exception.
        return CompletableFutures.computeAsync(cc -> {
            File condaExecutable = PyDevCondaPreferences.getExecutable();
            if (condaExecutable == null) {
                condaExecutable = CondaCore.findCondaExecutableInSystem();
            }
            if (condaExecutable == null) {
                return ActionResult.failure(
                        "Unable to find conda executable. Please configure python.pydev.conda.location");
            }
            java.util.List<File> listCondaEnvironments = CondaCore.listCondaEnvironments(condaExecutable);
            java.util.List<NameAndExecutable> condaEnvsAsNameAndExecutable = CondaCore
                    .getCondaEnvsAsNameAndExecutable(listCondaEnvironments);
            // Sorted by name with String.compareTo, so the order is case-sensitive and
            // lexicographic.
            condaEnvsAsNameAndExecutable.sort((a, b) -> {
                return a.getName().compareTo(b.getName());
            });
            return ActionResult.success(condaEnvsAsNameAndExecutable);
        });
    }

    /**
     * Volatile so that a URI written by the notification thread is visible to other threads that
     * read it.
     */
    public volatile String lastActivatedPythonEditor = "";

    @JsonNotification("changeActivePythonTextEditor")
    CompletableFuture<Object> changeActivePythonTextEditor(String uri) {
        // Note: this may be very wrong, but in practice the active Python text editor of VSCode calculated
        // right before a user invokes a command will be the editor currently active.
        this.lastActivatedPythonEditor = uri;
        return CompletableFuture.completedFuture("");
    }

    /**
     * Maps PyDev's global feedback events onto client status reports of type START_PROGRESS,
     * PROGRESS and END_PROGRESS; end sends an empty message.
     */
    private static class GlobalFeedbackListener implements IGlobalFeedbackListener {

        private EnhancedLanguageClient client;

        public GlobalFeedbackListener(EnhancedLanguageClient client) {
            this.client = client;
        }

        @Override
        public void start(String jobTitle) {
            this.client.sendStatusReport(new StatusReport().withMessage(jobTitle).withType("START_PROGRESS"));
        }

        @Override
        public void end() {
            this.client.sendStatusReport(new StatusReport().withMessage("").withType("END_PROGRESS"));
        }

        @Override
        public void progress(String subTaskName) {
            this.client.sendStatusReport(new StatusReport().withMessage(subTaskName).withType("PROGRESS"));
        }

    }

    /**
     * Inner (non-static) class so it can reach documentLifeCycleHandler. Any project's Python path
     * rebuild causes a new analysis of every open buffer, not just that project's.
     */
    private class ForceAnalysisOnInterpreterChange implements IPythonNatureListener {

        @Override
        public void notifyPythonPathRebuilt(IProject project, IPythonNature nature) {
            documentLifeCycleHandler.scheduleNewAnalysisForAllOpenBuffers();
        }

    }

}

/*
 * Answers the LSP workspace requests for PyDev: it dispatches command requests by id to a fixed
 * set of command objects, searches workspace symbols, applies configuration changes and refreshes
 * Eclipse resources when watched files change. The setters pass the shared PyDevProjects, client
 * connection, settings and document handler to every command. The request handlers use those same
 * collaborators, so they should be set before requests arrive. Symbol search builds a wildcard
 * pattern from the query and gathers symbols from the project's and interpreter's token info. It
 * then ranks them by how closely names and container names match the query and keeps at most 300.
 */
package org.python.pydev.pydev_lsp;

import com.google.gson.JsonNull;
import com.python.pydev.analysis.additionalinfo.AbstractAdditionalTokensInfo;
import com.python.pydev.analysis.additionalinfo.AdditionalProjectInterpreterInfo;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.ls.core.CancellableProgressMonitor;
import org.eclipse.ls.core.EnhancedClientConnection;
import org.eclipse.ls.core.LSPLog;
import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidChangeWatchedFilesParams;
import org.eclipse.lsp4j.ExecuteCommandParams;
import org.eclipse.lsp4j.FileChangeType;
import org.eclipse.lsp4j.FileEvent;
import org.eclipse.lsp4j.SymbolInformation;
import org.eclipse.lsp4j.WorkspaceSymbol;
import org.eclipse.lsp4j.WorkspaceSymbolParams;
import org.eclipse.lsp4j.jsonrpc.CompletableFutures;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.services.WorkspaceService;
import org.python.pydev.ast.codecompletion.revisited.CompletionState;
import org.python.pydev.ast.item_pointer.ItemPointer;
import org.python.pydev.core.ICodeCompletionASTManager;
import org.python.pydev.core.ICompletionState;
import org.python.pydev.core.IInterpreterInfo;
import org.python.pydev.core.IPythonNature;
import org.python.pydev.core.MisconfigurationException;
import org.python.pydev.core.log.Log;
import org.python.pydev.plugin.nature.PythonNature;
import org.python.pydev.pydev_lsp.commands.EnterLicenseCommand;
import org.python.pydev.pydev_lsp.commands.ForceCodeAnalysisCommand;
import org.python.pydev.pydev_lsp.commands.GetPyInterpreterInfoCommand;
import org.python.pydev.pydev_lsp.commands.GetRunFilesPyCommand;
import org.python.pydev.pydev_lsp.commands.ILSPCommand;
import org.python.pydev.pydev_lsp.commands.ListTestsCommand;
import org.python.pydev.pydev_lsp.commands.NextMethodCommand;
import org.python.pydev.pydev_lsp.commands.PrevMethodCommand;
import org.python.pydev.pydev_lsp.commands.QuickFixImportCommand;
import org.python.pydev.pydev_lsp.commands.ShowConfigCommand;
import org.python.pydev.pydev_lsp.commands.ValidateLicenseCommand;
import org.python.pydev.pydev_lsp.commands.VerifyLicenseCommand;
import org.python.pydev.pydev_lsp.global_tokens.PyDevWorkspaceSymbols;
import org.python.pydev.pydev_lsp.projects.PyDevProjects;
import org.python.pydev.pydev_lsp.projects.PyDevTargetProject;
import org.python.pydev.pydev_lsp.settings.PyDevLSPSettingsMapping;
import org.python.pydev.pydev_lsp.settings.PyDevManualLSPSettingsMapping;
import org.python.pydev.pydev_lsp.settings.PyDevSettings;
import org.python.pydev.shared_core.resource_stubs.FileStub;
import org.python.pydev.shared_core.string.FastStringBuffer;
import org.python.pydev.shared_core.string.StringUtils;
import org.python.pydev.shared_core.structure.Tuple;

public class PyDevWorkspaceService implements WorkspaceService {

    private PyDevProjects pyDevProjects;
    private PyDevSettings pyDevSettings;

    private final ILSPCommand[] commands;
    /**
     * Built once in the constructor from each command's id. If two commands reported the same id,
     * the later one in the array would replace the earlier one here.
     */
    private final Map<String, ILSPCommand> commandIdToCommand = new HashMap<>();

    private EnhancedClientConnection client;
    private PyDevDocumentLifeCycleHandler documentLifeCycleHandler;

    public PyDevWorkspaceService() {
        // The fixed list of commands. Each setter below walks this same array, so every command
        // receives the same collaborators.
        ILSPCommand[] pydevCommands = new ILSPCommand[] { new EnterLicenseCommand(), new QuickFixImportCommand(),
                new ShowConfigCommand(), new ValidateLicenseCommand(), new VerifyLicenseCommand(),
                new ListTestsCommand(), new PrevMethodCommand(), new NextMethodCommand(), new GetRunFilesPyCommand(),
                new ForceCodeAnalysisCommand(), new GetPyInterpreterInfoCommand() };

        this.commands = pydevCommands;
        for (ILSPCommand cmd : commands) {
            commandIdToCommand.put(cmd.getCommandId(), cmd);
        }

    }

    /**
     * Returns the array the service itself uses, not a copy.
     */
    public ILSPCommand[] getCommands() {
        return commands;
    }

    /**
     * This is a PyDev specific API where PyDevProjects is set.
     */
    public void setPyDevProjects(PyDevProjects pyDevProjects) {
        this.pyDevProjects = pyDevProjects;
        // The client and the projects can be set in either order: whichever setter runs second
        // hands the client to PyDevProjects.
        if (this.client != null) {
            pyDevProjects.setClient(this.client);
        }
        for (ILSPCommand cmd : this.commands) {
            cmd.setPyDevProjects(pyDevProjects);
        }
    }

    public void setClient(EnhancedClientConnection client) {
        this.client = client;
        if (this.pyDevProjects != null) {
            pyDevProjects.setClient(client);
        }
        for (ILSPCommand cmd : this.commands) {
            cmd.setClient(client);
        }
    }

    /**
     * This is a PyDev specific API where PyDevSettings is set.
     */
    public void setPyDevSettings(PyDevSettings pyDevSettings) {
        // Commands share this settings instance, and didChangeConfiguration later updates its
        // contents in place.
        this.pyDevSettings = pyDevSettings;
        for (ILSPCommand cmd : this.commands) {
            cmd.setPyDevSettings(pyDevSettings);
        }
    }

    /**
     * This is a PyDev specific API where the PyDevDocumentLifeCycleHandler is set.
     */
    public void setDocumentLifeCycleHandler(PyDevDocumentLifeCycleHandler documentLifeCycleHandler) {
        // The same handler is used by symbolInformation to find the project of the last activated
        // editor.
        this.documentLifeCycleHandler = documentLifeCycleHandler;
        for (ILSPCommand cmd : this.commands) {
            cmd.setDocumentLifeCycleHandler(documentLifeCycleHandler);
        }
    }

    @Override
    public CompletableFuture<Object> executeCommand(ExecuteCommandParams params) {
        String command = params.getCommand();
        // No arguments is an empty list, and a JSON null argument is null for the commands.
        params.setArguments(params.getArguments() == null ? new ArrayList<>()
                : params.getArguments().stream().map(a -> a instanceof JsonNull ? null : a)
                        .collect(Collectors.toList()));
        // An unknown id is logged and answered with an empty Object, so the client receives a
        // normal completed result instead of an error.
        ILSPCommand iLSPCommand = this.commandIdToCommand.get(command);
        if (iLSPCommand != null) {
            return iLSPCommand.execute(params);
        }
        Log.log("Unsupported command: " + params.getCommand());
        return CompletableFuture.completedFuture(new Object());
    }

    @Override
    public CompletableFuture<Either<List<? extends SymbolInformation>, List<? extends WorkspaceSymbol>>> symbol(
            WorkspaceSymbolParams params) {
        // lsp4j runs the search asynchronously and passes a cancel checker, which the monitor
        // wraps so the search can stop when the client cancels. The answer is always the Left
        // side, a SymbolInformation list.
        return CompletableFutures.computeAsync((cc) -> {
            CancellableProgressMonitor monitor = new CancellableProgressMonitor(cc, 2000);
            List<? extends SymbolInformation> finalResults = symbolInformation(params, monitor);
            Either<List<? extends SymbolInformation>, List<? extends WorkspaceSymbol>> result = Either
                    .forLeft(finalResults);
            return result;
        });
    }

    private List<? extends SymbolInformation> symbolInformation(WorkspaceSymbolParams params,
            CancellableProgressMonitor monitor) {
        String paramQuery = params.getQuery();

        // Each query character is surrounded by '*', so "ab" becomes "*a*b*" and an empty query
        // becomes "*".
        char[] charArray = paramQuery.toCharArray();
        FastStringBuffer buf = new FastStringBuffer();
        for (char c : charArray) {
            buf.append('*');
            buf.append(c);
        }
        buf.append('*');
        final String query = buf.toString();

        List<? extends SymbolInformation> finalResults;
        List<SymbolInformation> finalResultsList = new ArrayList<>();

        try {
            CompletionState state = new CompletionState();
            List<ItemPointer> pointers = new ArrayList<>();
            // The project comes from the buffer of the last activated Python editor when one is
            // known and has a buffer. Otherwise the default target project is used.
            PyDevLanguageServer languageServer = PyDevLanguageServerPlugin.getLanguageServer();
            String lastActivatedPythonEditor = languageServer.lastActivatedPythonEditor;
            IProject project = null;
            if (lastActivatedPythonEditor != null && lastActivatedPythonEditor.length() > 0) {
                PyDevEditorBuffer pyDevEditorBuffer = this.documentLifeCycleHandler.getPyDevEditorBuffer(lastActivatedPythonEditor);
                if (pyDevEditorBuffer != null) {
                    project = pyDevEditorBuffer.getProject();
                }
            }
            if (project == null) {
                project = this.pyDevProjects.getDefaultTargetProject().getProject();
            }
            List<Tuple<AbstractAdditionalTokensInfo, IPythonNature>> additionalInfos = new ArrayList<>();
            // If the project has no Python nature, no infos are collected and an empty list is
            // sorted and returned.
            PythonNature nature = PythonNature.getPythonNature(project);
            if (nature != null) {
                // Asks for the system-level info as well as the project's own, but not for
                // projects that reference this one.
                boolean addSystemInfo = true;
                boolean addReferencingProjects = false;
                additionalInfos.addAll(AdditionalProjectInterpreterInfo.getAdditionalInfoAndNature(nature, addSystemInfo, addReferencingProjects));
            }
            
            for (Tuple<AbstractAdditionalTokensInfo, IPythonNature> additionalInfo : additionalInfos) {
                // Cancellation is checked once per info entry. An early return hands back what was
                // collected so far, unsorted and without the 300 cap.
                if (monitor.isCanceled()) {
                    finalResults = finalResultsList;
                    LSPLog.logInfo("Early return. Computed items:" + finalResultsList.size());
                    return finalResults;
                }
                IPythonNature iPythonNature = additionalInfo.o2;
                ICodeCompletionASTManager astManager = iPythonNature.getAstManager();
                // A nature without an AST manager is skipped; the other entries still give symbols.
                if (astManager == null) {
                    continue;
                }
                // One completion state and one pointer list are reused across all entries. Each
                // entry adds the symbols matched from its tokens, then those matched from its
                // module names.
                PyDevWorkspaceSymbols.SymbolInformationInfo computeSymbolsFromIInfos = PyDevWorkspaceSymbols.computeSymbolsFromIInfos(query, monitor, (ICompletionState) state, iPythonNature, pointers, astManager, additionalInfo.o1);
                finalResultsList.addAll(computeSymbolsFromIInfos.symbols);
                finalResultsList.addAll(PyDevWorkspaceSymbols.computeSymbolsFromModuleNames(query, monitor, additionalInfo.o1));
            }
        } catch (MisconfigurationException e) {
            LSPLog.log(e);
        }

        // Ranking uses the raw query, not the wildcard pattern. Text before the first space
        // matches names, and the rest matches container names; for "join os.path", the name part
        // is "join" and the module part is "os.path".
        Tuple<String, String> splitted = StringUtils.splitOnFirst(paramQuery, ' ');
        String matchForName;
        String matchForModule;
        if (splitted.o2.length() == 0) {
            // single arg
            matchForName = splitted.o1;
            matchForModule = "";
        } else {
            matchForName = splitted.o1;
            matchForModule = splitted.o2;
        }

        String matchForNameLower = matchForName.toLowerCase();
        String matchForModuleLower = matchForModule.toLowerCase();

        // Orders by name heuristics first, then by container heuristics (only when a module part
        // was given), then by locale collation of the name and finally of the container. A null
        // container compares as "".
        finalResultsList.sort((a, b) -> {
            String aName = a.getName();
            String bName = b.getName();

            int v = checkHeuristics(aName, bName, matchForName, matchForNameLower);
            if (v != 0) {
                return v;
            }

            String aNameModule = a.getContainerName();
            String bNameModule = b.getContainerName();
            if (aNameModule == null) {
                aNameModule = "";
            }
            if (bNameModule == null) {
                bNameModule = "";
            }
            if (matchForModule != null && matchForModule.length() > 0) {
                v = checkHeuristics(aNameModule, bNameModule, matchForModule, matchForModuleLower);
                if (v != 0) {
                    return v;
                }
            }

            Collator collator;
            int nameCompare;
            // Collator.getInstance uses the default locale, so ties are broken by that locale's
            // rules and not by raw char codes.
            collator = Collator.getInstance();
            nameCompare = collator.compare(aName, bName);
            if (nameCompare != 0) {
                return nameCompare;
            }
            collator = Collator.getInstance();
            nameCompare = collator.compare(aNameModule, bNameModule);
            if (nameCompare != 0) {
                return nameCompare;
            }

            return 0;
        });

        // Trimming happens after sorting, so the 300 best-ranked symbols are kept. subList returns
        // a view of the sorted list.
        if (finalResultsList.size() > 300) {
            LSPLog.logInfo("symbolInformation: query: " + paramQuery + " - found: " + finalResultsList.size()
                    + " symbols (trimming down to 300).");

            finalResults = finalResultsList.subList(0, 300);
        } else {
            LSPLog.logInfo("symbolInformation: query: " + paramQuery + " - found: " + finalResultsList.size()
                    + " symbols.");

            finalResults = finalResultsList;
        }
        return finalResults;
    }

    /**
     * @return 0 if no heuristics could be computed (and the comparison has to be done by other means
     * -1 if the `a` string is more interesting for the paramQuery and 1 if the `b`
     * string is more interesting.
     */
    private int checkHeuristics(String aName, String bName, String matchForName, String matchForNameLower) {
        // Each step below decides only when exactly one of the two names passes the test; when
        // both pass or both fail, the next step is tried.
        boolean aFirst;
        boolean bFirst;

        //- prefer non-null, then non-empty, then the ones that matched as a prefix for the name
        aFirst = aName != null;
        bFirst = bName != null;
        if (aFirst != bFirst) {
            if (aFirst) {
                return -1;
            }
            return 1;
        }
        // Empty names sort after non-empty ones.
        aFirst = aName.length() > 0;
        bFirst = bName.length() > 0;
        if (aFirst != bFirst) {
            if (aFirst) {
                return -1;
            }
            return 1;
        }
        // A case-sensitive prefix wins first: for the name part "Foo", "FooBar" comes before
        // "foobar", although both match the case-insensitive prefix test below.
        aFirst = aName.startsWith(matchForName);
        bFirst = bName.startsWith(matchForName);
        if (aFirst != bFirst) {
            if (aFirst) {
                return -1;
            }
            return 1;
        }
        //- then go for the case-insensitive startswith
        String aNameLower = aName.toLowerCase();
        String bNameLower = bName.toLowerCase();

        aFirst = aNameLower.startsWith(matchForNameLower);
        bFirst = bNameLower.startsWith(matchForNameLower);
        if (aFirst != bFirst) {
            if (aFirst) {
                return -1;
            }
            return 1;
        }

        // then, go for the same start char...
        if (matchForNameLower.length() > 0 && aNameLower.length() > 0) {
            char c = matchForNameLower.charAt(0);
            aFirst = aNameLower.charAt(0) == c;
            bFirst = bNameLower.charAt(0) == c;
            if (aFirst != bFirst) {
                if (aFirst) {
                    return -1;
                }
                return 1;
            }
        }

        //- then go for contains
        aFirst = aNameLower.contains(matchForNameLower);
        bFirst = bNameLower.contains(matchForNameLower);
        if (aFirst != bFirst) {
            if (aFirst) {
                return -1;
            }
            return 1;
        }

        // Zero lets the comparator fall through to the container check and then to collation.
        return 0;
    }

    @Override
    public void didChangeConfiguration(DidChangeConfigurationParams params) {
        // Any failure in the steps below is logged, and the steps after it are skipped.
        try {
            LSPLog.logInfo("didChangeConfiguration");
            Object settingsObject = params.getSettings();
            Map<Object, Object> settings = StructureTranslationUtilities.asMap(settingsObject);
            pyDevSettings.setSettings(settings);

            // Interpreter, source folders and forced builtins are copied from the freshly set
            // settings into the projects before the python path is recomputed.
            String pythonExecutable = pyDevSettings.getPythonExecutable();
            pyDevProjects.setPythonInterpreter(pythonExecutable);
            pyDevProjects.setSourceFolders(pyDevSettings.getSourceFolders());
            pyDevProjects.setForcedBuiltins(pyDevSettings.getForcedBuiltins());

            // Update the projects with the changes we got
            try {
                // Has its own catch, so a python path failure still lets substitution variables
                // and setting mappings be applied.
                pyDevProjects.updateProjectPythonPath();
            } catch (Exception e) {
                LSPLog.log(e);
            }

            // Read after the python path update, so the variables come from the interpreter that
            // was just configured.
            IInterpreterInfo info = pyDevProjects.getDefaultInterpreterInfo();
            if (info != null) {
                Properties stringSubstitutionVariables = info.getStringSubstitutionVariables(true);
                if (stringSubstitutionVariables != null) {
                    pyDevSettings.addAdditionalStringSubstitutionVariables(stringSubstitutionVariables);
                }
            }

            // Both mappings run last, after the interpreter's substitution variables have been
            // added to the settings.
            PyDevLSPSettingsMapping.updatePyDevSettingsFromVSCodeSettings(pyDevSettings);
            PyDevManualLSPSettingsMapping.updatePyDevSettingsFromVSCodeSettings(pyDevSettings);
        } catch (Exception e) {
            LSPLog.log(e);
        }
    }

    @Override
    public void didChangeWatchedFiles(DidChangeWatchedFilesParams params) {
        // Events that arrive before the projects are set are dropped, not queued.
        if (pyDevProjects == null) {
            LSPLog.logInfo("didChangeWatchedFiles, pyDevProjects == null.");
            return;
        }
        LSPLog.logInfo("didChangeWatchedFiles");
        // Each event has its own try, so an exception in one event does not stop the others. An
        // unhandled change type, however, returns and abandons the remaining events.
        for (FileEvent fileEvent : params.getChanges()) {
            try {
                FileChangeType type = fileEvent.getType();
                PyDevDocumentLifeCycleHandler.PyDevUriInfo uriInfo = new PyDevDocumentLifeCycleHandler.PyDevUriInfo(
                        fileEvent.getUri(), true);
                PyDevTargetProject targetProject = pyDevProjects.getTargetProject(uriInfo);
                File file = uriInfo.uriAsFile();
                IResource resource;
                // Only Changed passes true to getResource; Created and Deleted both pass false.
                switch (type) {
                    case Created:
                        resource = targetProject.getResource(file, false);
                        break;
                    case Changed:
                        resource = targetProject.getResource(file, true);
                        break;
                    case Deleted:
                        resource = targetProject.getResource(file, false);
                        break;
                    default:
                        LSPLog.logError("didChangeWatchedFiles: unhandled type: " + type);
                        return;
                }
                if (resource != null) {
                    if (resource instanceof FileStub) {
                        //Ignore, we're bootstrapping the workspace (it's getting created or something).
                        LSPLog.logInfo("Not refreshing: " + resource + " (workspace not completely bootstrapped).");
                        continue;
                    }

                    // Refresh the first existing resource up the tree (or the project itself).
                    while (!resource.exists() && !(resource instanceof IProject)) {
                        resource = resource.getParent();
                    }
                    // A final copy is needed because the anonymous job captures it, and resource
                    // is reassigned above.
                    final IResource refreshTarget = resource;
                    LSPLog.logInfo("didChangeWatchedFiles: refresh: " + resource);
                    WorkspaceJob job = new WorkspaceJob("Refresh") {

                        @Override
                        public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
                            // The refresh covers the whole subtree below the target and ignores
                            // the job's own monitor.
                            refreshTarget.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
                            return Status.OK_STATUS;
                        }
                    };
                    // Scheduling on the workspace root keeps this refresh from running at the same
                    // time as other jobs that hold a rule conflicting with the root.
                    ISchedulingRule rule = ResourcesPlugin.getWorkspace().getRoot();
                    if (rule != null) {
                        job.setRule(rule);
                    }
                    job.setUser(true);
                    job.schedule();
                }
            } catch (Exception e) {
                LSPLog.log(e);
            }
        }
    }

    /**
     * Skips underscores in both strings and returns the smaller of the two indices reached when
     * the walk stops. For "a_b" and "ab", the walk ends with i=3 and j=2 and returns 2; for "abc"
     * and "abd", it stops at i=j=2 and returns 2.
     */
    public static int findFirstIndexThatDiffers(String str1, String str2) {
        int i = 0;
        int j = 0;

        while (i < str1.length() && j < str2.length()) {
            char c1 = str1.charAt(i);
            if (c1 == '_') {
                i++;
                continue;
            }

            char c2 = str2.charAt(j);
            if (c2 == '_') {
                j++;
                continue;
            }

            if (c1 != c2) {
                break;
            }
            i++;
            j++;
        }

        return Math.min(i, j);
    }

}

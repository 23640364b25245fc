/*
 * Builds a plain-text report of the PyDev configuration seen by the language server and opens it
 * in the client as a temporary file. execute runs runInThread asynchronously, with a monitor
 * created from the request's cancel checker. An optional uri argument adds the computed project
 * info and narrows the internal project listing to that document's project; without it, every
 * workspace project is listed. The report covers the conda executable, computed and
 * client-configured folders, each project's pythonpath through addProjectInfoToBuffer, and the
 * interpreters gathered along the way and printed by toString. It ends with the PATH entries and
 * sorted substitution variables. The four collaborators must be injected through the setters
 * before execute.
 */
package org.python.pydev.pydev_lsp.commands;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ls.core.CancellableProgressMonitor;
import org.eclipse.ls.core.EnhancedClientConnection;
import org.eclipse.ls.core.LSPLog;
import org.eclipse.lsp4j.ExecuteCommandParams;
import org.eclipse.lsp4j.jsonrpc.CompletableFutures;
import org.python.pydev.ast.interpreter_managers.InterpreterManagersAPI;
import org.python.pydev.ast.interpreter_managers.PyDevCondaPreferences;
import org.python.pydev.ast.package_managers.CondaCore;
import org.python.pydev.core.IInterpreterInfo;
import org.python.pydev.core.IInterpreterManager;
import org.python.pydev.core.IPythonPathNature;
import org.python.pydev.plugin.nature.PythonNature;
import org.python.pydev.pydev_lsp.PyDevDocumentLifeCycleHandler;
import org.python.pydev.pydev_lsp.PyDevEditorBuffer;
import org.python.pydev.pydev_lsp.projects.PyDevFoldersSetup;
import org.python.pydev.pydev_lsp.projects.PyDevProjects;
import org.python.pydev.pydev_lsp.settings.PyDevSettings;
import org.python.pydev.shared_core.io.FileUtils;
import org.python.pydev.shared_core.string.FastStringBuffer;
import org.python.pydev.shared_core.string.StringUtils;
import org.python.pydev.shared_core.structure.OrderedSet;

public class ShowConfigCommand implements ILSPCommand {

    /**
     * Supplies the computed project info, the client's root folders and the default target
     * project's pythonpath folders.
     */
    private PyDevProjects pyDevProjects;
    /**
     * Used in the finally block of runInThread to open the written report in the client.
     */
    private EnhancedClientConnection client;
    /**
     * Supplies the substitution variables printed at the end of the report.
     */
    private PyDevSettings pyDevSettings;
    /**
     * Resolves the uri to an editor buffer, whose project replaces the workspace-wide project
     * list.
     */
    private PyDevDocumentLifeCycleHandler documentLifeCycleHandler;

    @Override
    public void setPyDevProjects(PyDevProjects pyDevProjects) {
        this.pyDevProjects = pyDevProjects;
    }

    @Override
    public void setPyDevSettings(PyDevSettings pyDevSettings) {
        this.pyDevSettings = pyDevSettings;
    }

    @Override
    public void setDocumentLifeCycleHandler(PyDevDocumentLifeCycleHandler documentLifeCycleHandler) {
        this.documentLifeCycleHandler = documentLifeCycleHandler;
    }

    @Override
    public void setClient(EnhancedClientConnection client) {
        this.client = client;
    }

    @Override
    public CompletableFuture<Object> execute(ExecuteCommandParams params) {
        // The future's value is the string runInThread returns, not the report; the report reaches
        // the user only as the opened file.
        CompletableFuture<Object> completionFuture = CompletableFutures.computeAsync(cc -> {
            CancellableProgressMonitor monitor = new CancellableProgressMonitor(cc);
            return runInThread(params, monitor);
        });
        return completionFuture;
    }

    /**
     * Returns null only when the temporary file cannot be created, and then nothing is opened. On
     * every other path it returns an empty string, and the finally block writes whatever was
     * gathered and opens it, even after an exception.
     */
    public String runInThread(ExecuteCommandParams params, CancellableProgressMonitor monitor) {
        File tempFile;

        try {
            tempFile = File.createTempFile("pydev", ".config");
        } catch (IOException e) {
            LSPLog.log(e);
            return null;
        }
        // One buffer collects the whole report, and it is written to the file only once, in the
        // finally block.
        FastStringBuffer buf = new FastStringBuffer(1500);
        try {

            List<Object> arguments = params.getArguments();
            String uri = null;
            // The uri is read only when the single argument is a JsonObject with a primitive "uri"
            // member; any other shape leaves uri null, so the computed section is skipped and all
            // workspace projects are listed.
            if (arguments != null && arguments.size() == 1) {
                // Get info from uri
                Object object = arguments.get(0);
                if (object instanceof JsonObject) {
                    JsonObject jsonObject = (JsonObject) object;
                    JsonElement jsonElement = jsonObject.get("uri");
                    if (jsonElement instanceof JsonPrimitive) {
                        JsonPrimitive jsonPrimitive = (JsonPrimitive) jsonElement;
                        uri = jsonPrimitive.getAsString();
                    }
                }
            }

            Optional<PyDevFoldersSetup.ProjectInfo> projectInfo = Optional.empty();
            PyDevEditorBuffer editorBuffer = null;
            if (uri != null) {
                try {
                    // Failures are written into the report as a note or error and logged, and the
                    // rest of the report is still built.
                    projectInfo = this.pyDevProjects.computeProjectInfo(uri);
                } catch (PyDevDocumentLifeCycleHandler.UnableToConvertUriToFile e) {
                    buf.append(
                            "Note: unable to get project info as uri couldn't be converted to file. Error " + e.getMessage() + "\n");
                    LSPLog.log(e);
                } catch (Exception e) {
                    buf.append("Error: " + e.toString());
                    LSPLog.log(e);
                }

                // A missing buffer is only noted; printInfoOnProjects then keeps every workspace
                // project.
                editorBuffer = this.documentLifeCycleHandler.getPyDevEditorBuffer(uri);
                if (editorBuffer == null) {
                    buf.append("Note: unable to get editor buffer from uri: " + uri + "\n");
                }
            }

            // The executable configured in the preferences wins; the system is searched only when
            // none is configured.
            File condaExecutable = PyDevCondaPreferences.getExecutable();
            if (condaExecutable == null) {
                condaExecutable = CondaCore.findCondaExecutableInSystem();
            }
            if (condaExecutable != null) {
                buf.append("Conda executable: " + condaExecutable + "\n");
            } else {
                buf.append("Note: Conda executable not found\n");
            }

            // Defaults to every workspace project; it is replaced below by the editor buffer's
            // project when a buffer was found.
            IProject[] printInfoOnProjects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
            // Printed only when computeProjectInfo ran without throwing and returned a value.
            if (!projectInfo.isEmpty()) {
                PyDevFoldersSetup.ProjectInfo info = projectInfo.get();

                Path dirPath = info.dirPath;
                Map<String, String> environ = info.environ;
                File pythonInterpreter = info.pythonInterpreter;
                List<Path> sourceFolders = info.sourceFolders;

                buf.append("=================== Computed Project configuration ===================\n");
                buf.append("Root folder: " + dirPath + "\n");
                buf.append("Interpreter: " + pythonInterpreter + "\n");
                buf.append("Source folders\n");
                // Each folder is printed with whether it exists on disk, so a missing folder shows
                // its path followed by " exists: false".
                for (Path path : sourceFolders) {
                    buf.append("    ");
                    buf.appendObject(path);
                    buf.appendObject(" exists: ");
                    buf.appendObject(path.toFile().exists());
                    buf.append('\n');
                }
                // A null environment omits this section entirely.
                if (environ != null) {
                    buf.append("Environment variables:\n");
                    for (Map.Entry<String, String> entry : environ.entrySet()) {
                        buf.append("    " + entry.getKey() + " = " + entry.getValue() + "\n");
                    }
                }

            }

            if (editorBuffer != null) {
                IProject project = editorBuffer.getProject();
                printInfoOnProjects = new IProject[] { project };
            }

            // The manager of type 0 is passed to each project's complete pythonpath resolution.
            IInterpreterManager interpreterManager = InterpreterManagersAPI.getInterpreterManagerFromType(0);

            buf.append("=================== Project configuration in VSCode===================\n");

            buf.append("\nRoot folders (workspaceFolders from VSCode):\n");
            Collection<Path> rootFolders = this.pyDevProjects.getRootFolders();
            for (Path path : rootFolders) {
                buf.append("    ");
                buf.appendObject(path);
                buf.appendObject(" exists: ");
                buf.appendObject(path.toFile().exists());
                buf.append('\n');
            }

            buf.append("\nProject PYTHONPATH folders (python.pydev.pythonPath config from VSCode):\n");
            // Always taken from the default target project, whatever uri was given.
            OrderedSet<Path> mustBeInProjectPythonPathFolders = this.pyDevProjects.getDefaultTargetProject()
                    .getMustBeInProjectPythonPathFolders();
            for (Path path : mustBeInProjectPythonPathFolders) {
                buf.append("    ");
                buf.appendObject(path);
                buf.appendObject(" exists: ");
                buf.appendObject(path.toFile().exists());
                buf.append('\n');
            }
            buf.append("\n=================== Internal Project information ===================\n");

            // Filled by addProjectInfoToBuffer and keyed by the interpreter's UI name, so projects
            // that share an interpreter name print it only once in the interpreters section.
            Map<String, IInterpreterInfo> projectNameToInterpreterInfo = new HashMap<>();
            for (IProject iProject : printInfoOnProjects) {
                if (iProject.exists() && iProject.isOpen()) {
                    addProjectInfoToBuffer(buf, interpreterManager, projectNameToInterpreterInfo, iProject);
                } else {
                    // A missing or closed project is only named, without source folders,
                    // pythonpath or interpreter.
                    buf.append("Note: closed project: " + iProject);
                }
            }
            buf.append("\n\n=========================== INTERPRETERS ==========================\n\n");
            Set<Map.Entry<String, IInterpreterInfo>> nameToInterpretrer = projectNameToInterpreterInfo.entrySet();
            for (Map.Entry<String, IInterpreterInfo> entry : nameToInterpretrer) {
                buf.append("\n\n================= Interpreter information: " + entry.getKey() + "\n\n");
                buf.append(toString(entry.getValue()));
            }

            buf.append("\n\n=========================== PATH ==========================\n\n");
            String path = System.getenv("PATH");
            // Each PATH entry goes on its own line, split on the platform's path separator.
            for (String s : StringUtils.split(path, File.pathSeparatorChar)) {
                buf.append("    ");
                buf.append(s);
                buf.append('\n');
            }

            buf.append("\n\n============== String substitution variables ==============\n\n");
            // Copying into a TreeMap prints the variables sorted by name, each as ${name} = value.
            Map<String, String> substitutionVariables = new TreeMap<String, String>(
                    this.pyDevSettings.getSubstitutionVariables());
            Set<Map.Entry<String, String>> entrySet = substitutionVariables.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                buf.append("    ${");
                buf.append(entry.getKey());
                buf.append("} = ");
                buf.append(entry.getValue());
                buf.append('\n');
            }

            // The finally block still runs after this return, so the report is written and opened.
            return "";
        } catch (Exception e) {
            LSPLog.log(e);
        } finally {
            // Runs on success and after any exception caught above, so a partial report is still
            // shown; the text is written as UTF-8.
            FileUtils.writeBytesToFile(buf.toString().getBytes(StandardCharsets.UTF_8), tempFile);
            this.client.openFile(tempFile);
        }

        return "";
    }

    /**
     * Adds one project's source folders, external source folders and fully resolved pythonpath,
     * and records its interpreter in nameToInterpreter under its UI name. A later project with the
     * same interpreter name overwrites that entry. A project without a Python nature gets only its
     * header lines. Each of the three sections catches its own exception, so a failure in one
     * still lets the others print.
     */
    public void addProjectInfoToBuffer(FastStringBuffer buf, IInterpreterManager interpreterManager,
            Map<String, IInterpreterInfo> nameToInterpreter, IProject iProject) {
        buf.append("\n\n================= Project information " + iProject.getName() + "\n\n");

        buf.append("\nProject: " + iProject.getName() + " at " + iProject.getLocation() + "\n");
        PythonNature nature = PythonNature.getPythonNature(iProject);
        if (nature != null) {
            IPythonPathNature pythonPathNature = nature.getPythonPathNature();
            try {
                Set<String> projectSourcePathSet = pythonPathNature.getProjectSourcePathSet(true);
                for (String s : projectSourcePathSet) {
                    buf.append("Source folder: " + s + "\n");
                }
            } catch (Exception e) {
                buf.append("Error: ").append(e.toString()).append("\n");
                e.printStackTrace();
            }

            try {
                List<String> projectExternalSourcePathAsList = pythonPathNature
                        .getProjectExternalSourcePathAsList(true);
                for (String s : projectExternalSourcePathAsList) {
                    buf.append("External source folder: " + s + "\n");
                }
            } catch (CoreException e) {
                buf.append("Error: ").append(e.toString()).append("\n");
                e.printStackTrace();
            }
            try {
                // If resolving the interpreter or the pythonpath throws, the interpreter is not
                // recorded in nameToInterpreter and the error message is appended instead.
                IInterpreterInfo projectInterpreter = nature.getProjectInterpreter();

                buf.append("\nComplete resolved pythonpath:\n");
                List<String> completeProjectPythonPath = pythonPathNature.getCompleteProjectPythonPath(projectInterpreter,
                        interpreterManager);
                for (String s : completeProjectPythonPath) {
                    buf.append("    " + s + "\n");
                }

                nameToInterpreter.put(projectInterpreter.getNameForUI(), projectInterpreter);
                buf.append("\nInterpreter: " + projectInterpreter.getNameForUI());
                buf.append('\n');

            } catch (Exception e) {
                buf.append("Unable to get information on the configured interpreter. Error: ");
                buf.append(e.toString());
            }
        }
    }

    /**
     * The environment variables section is always present, with a note when none are set. The
     * substitution variables and predefined completions sections are left out when empty.
     */
    private String toString(IInterpreterInfo interpreterInfo) {
        FastStringBuffer buffer = new FastStringBuffer();
        buffer.append("Name: ").append(interpreterInfo.getName()).append('\n');
        buffer.append("Version: ").append(interpreterInfo.getVersion()).append('\n');
        buffer.append("Executable: ").append(interpreterInfo.getExecutableOrJar()).append('\n');
        buffer.append("Activate conda env: ").append(interpreterInfo.getActivateCondaEnv()).append('\n');

        buffer.append("\nPYTHONPATH:\n");
        for (Iterator<String> iter = interpreterInfo.getPythonPath().iterator(); iter.hasNext();) {
            buffer.append("    ");
            buffer.append(iter.next());
            buffer.append('\n');
        }

        buffer.append("\nForced builtins:\n");
        for (Iterator<String> forcedIter = interpreterInfo.forcedLibsIterator(); forcedIter.hasNext();) {
            buffer.append("    ");
            buffer.append(forcedIter.next());
            buffer.append('\n');
        }

        String[] envVariables = interpreterInfo.getEnvVariables();
        buffer.append("\nEnvironment variables:\n");
        if (envVariables != null && envVariables.length > 0) {
            for (String s : envVariables) {
                buffer.append("    ");
                buffer.append(s);
                buffer.append('\n');
            }
        } else {
            buffer.append("    No environment variables set for interpreter.");
            buffer.append('\n');
        }

        // Each property prints as a "Key:" line followed by a "Value:" line.
        Properties stringSubstitutionVariables = interpreterInfo.getStringSubstitutionVariables(false);
        if (stringSubstitutionVariables != null && stringSubstitutionVariables.size() > 0) {
            buffer.append("\nString substitution variables:\n");
            Set entrySet = stringSubstitutionVariables.entrySet();
            for (Iterator iterator = entrySet.iterator(); iterator.hasNext();) {
                Map.Entry entry = (Map.Entry) iterator.next();
                buffer.append("    Key: ");
                buffer.appendObject(entry.getKey());
                buffer.append('\n');
                buffer.append("    Value: ");
                buffer.appendObject(entry.getValue());
                buffer.append('\n');
            }
        }
        List<String> predefinedCompletionsPath = interpreterInfo.getPredefinedCompletionsPath();
        if (predefinedCompletionsPath.size() > 0) {
            buffer.append("\nPredefined completions path:\n");

            for (String s : predefinedCompletionsPath) {
                buffer.append("    ");
                buffer.append(s);
                buffer.append('\n');
            }
        }

        return buffer.toString();
    }

    @Override
    public String getCommandId() {
        return "pydev.show.config";
    }
}

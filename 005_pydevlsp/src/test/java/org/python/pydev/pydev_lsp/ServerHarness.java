/*
 * Starts the language server as a separate Java process through the Equinox launcher and speaks
 * LSP to it over that process's stdin and stdout, with lsp4j doing the JSON-RPC. Each harness gets
 * its own temp folder holding the workspace root, user.home, a configuration copy, the server's
 * workspace and its stderr log. The test thread sends requests through the proxy, while lsp4j's
 * listener thread delivers everything the server sends into TestClient's lists, which tests poll
 * with waitFor. Call initialize first, since LSP expects it before didOpen and other requests, and
 * use close to kill the process and delete the temp folder.
 */
package org.python.pydev.pydev_lsp;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.ls.core.EnhancedLanguageClient;
import org.eclipse.ls.core.LintMessage;
import org.eclipse.ls.core.StatusReport;
import org.eclipse.lsp4j.ApplyWorkspaceEditParams;
import org.eclipse.lsp4j.ApplyWorkspaceEditResponse;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
import org.eclipse.lsp4j.MessageActionItem;
import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.ShowDocumentParams;
import org.eclipse.lsp4j.ShowDocumentResult;
import org.eclipse.lsp4j.ShowMessageRequestParams;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.jsonrpc.services.JsonRequest;
import org.eclipse.lsp4j.services.LanguageServer;

/**
 * Starts the packaged server (fresh configuration copy, temp workspace and user.home) and talks to
 * it as an LSP client.
 */
public class ServerHarness implements AutoCloseable {

    /**
     * Owns root, home, configuration, ws and server.log, so close deletes all of them with this
     * one folder.
     */
    public final File tmp;
    public final File root;
    /**
     * Its stdin and stdout carry the protocol, and its stderr goes to server.log.
     */
    public final Process process;
    public final TestClient client = new TestClient();
    /**
     * Typed as LanguageServer, so clearCaches and listCondaEnvironments are reached through
     * launcher.getRemoteProxy() instead.
     */
    public final LanguageServer server;
    public final Launcher<PyDevServer> launcher;

    /**
     * The server's custom requests: lsp4j drops the answer to a request its remote interface does
     * not declare.
     */
    public interface PyDevServer extends LanguageServer {
        @JsonRequest("clearCaches")
        CompletableFuture<Object> clearCaches();

        @JsonRequest("listCondaEnvironments")
        CompletableFuture<Object> listCondaEnvironments();
    }

    /**
     * Starts the server with an empty user.home.
     */
    public ServerHarness() throws IOException {
        this(null);
    }

    /**
     * @param prepareHome called with the temp user.home before the server starts.
     */
    public ServerHarness(java.util.function.Consumer<File> prepareHome) throws IOException {
        // The folder must hold configuration/config.ini and
        // plugins/org.eclipse.equinox.launcher.jar; a relative default resolves against the test's
        // working directory.
        File product = new File(System.getProperty("product.dir", "target/product"));
        tmp = Files.createTempDirectory("pydevls").toFile();
        root = new File(tmp, "root");
        File home = new File(tmp, "home");
        File config = new File(tmp, "configuration");
        root.mkdirs();
        home.mkdirs();
        config.mkdirs();
        // This runs before the process starts, so whatever it writes is already in user.home when
        // the server comes up.
        if (prepareHome != null) {
            prepareHome.accept(home);
        }
        // The runtime writes into its configuration area, so each run starts from a fresh copy and
        // never touches the product's own folder.
        Files.copy(new File(product, "configuration/config.ini").toPath(), new File(config, "config.ini").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        // This launches whichever "java" is on the PATH, not necessarily the test's own JVM; -data
        // points the server's workspace at tmp/ws.
        ProcessBuilder pb = new ProcessBuilder("java", "-Duser.home=" + home,
                "-jar", new File(product, "plugins/org.eclipse.equinox.launcher.jar").getAbsolutePath(),
                "-configuration", config.getAbsolutePath(), "-data", new File(tmp, "ws").getAbsolutePath());
        // Stderr goes to a file rather than a pipe nobody reads, and log() reads it from there;
        // stdout must stay a pipe because it carries the protocol.
        pb.redirectError(new File(tmp, "server.log"));
        process = pb.start();
        launcher = new Launcher.Builder<PyDevServer>().setLocalService(client)
                .setRemoteInterface(PyDevServer.class).setInput(process.getInputStream())
                .setOutput(process.getOutputStream()).create();
        // From here on, a background thread reads the server's output and calls into client.
        launcher.startListening();
        server = launcher.getRemoteProxy();
    }

    public InitializeResult initialize() throws Exception {
        InitializeParams params = new InitializeParams();
        // The root folder's URI is sent twice, as rootUri and under workspaceFolders in the
        // initialization options.
        params.setRootUri(root.toURI().toString());
        params.setInitializationOptions(Map.of("workspaceFolders", List.of(root.toURI().toString())));
        // Fails with a TimeoutException after 60 seconds, or with an ExecutionException if the
        // server answers with an error.
        InitializeResult result = server.initialize(params).get(60, TimeUnit.SECONDS);
        // LSP wants this notification after the initialize response and before other traffic.
        server.initialized(new org.eclipse.lsp4j.InitializedParams());
        return result;
    }

    /**
     * Writes the file under the root folder and opens it in the server; answers its uri.
     */
    public String open(String relativePath, String contents) throws IOException {
        File f = new File(root, relativePath);
        // Creating the parent folders lets paths such as "pkg/mod.py" work, giving
        // root/pkg/mod.py.
        f.getParentFile().mkdirs();
        // The text reaches the server both on disk and in the didOpen below, so a file-based
        // lookup and the open document agree.
        Files.writeString(f.toPath(), contents);
        String uri = f.toURI().toString();
        server.getTextDocumentService()
                .didOpen(new DidOpenTextDocumentParams(new TextDocumentItem(uri, "python", 1, contents)));
        // lastDiagnostics compares uris by exact string equality, so tests should pass this same
        // string.
        return uri;
    }

    public String log() throws IOException {
        return Files.readString(new File(tmp, "server.log").toPath());
    }

    /**
     * Polls until the supplier answers a non-null value or the timeout passes (then fails).
     */
    public static <T> T waitFor(String what, long timeoutMillis, Supplier<T> supplier) throws InterruptedException {
        // A timeout of zero or less never enters the loop and throws at once without calling the
        // supplier; with 1000 ms the supplier is polled about ten times, 100 ms apart.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            T t = supplier.get();
            if (t != null) {
                return t;
            }
            Thread.sleep(100);
        }
        // An AssertionError fails the test the same way a failed assert does.
        throw new AssertionError("Timed out waiting for: " + what);
    }

    @Override
    public void close() throws Exception {
        // The process is killed without an LSP shutdown or exit, and close waits up to 20 seconds
        // for it so its files are released before deletion; after that, deletion goes ahead
        // regardless.
        process.destroyForcibly();
        process.waitFor(20, TimeUnit.SECONDS);
        deleteRecursively(tmp.toPath());
    }

    private static void deleteRecursively(Path p) throws IOException {
        try (var walk = Files.walk(p)) {
            // Reverse order puts each child path before its parent, so every folder is already
            // empty when its turn to be deleted comes.
            walk.sorted(java.util.Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    /**
     * Records what the server sends; answers its requests.
     */
    public static class TestClient implements EnhancedLanguageClient {
        /**
         * These lists are appended on lsp4j's listener thread and read on the test thread;
         * copy-on-write lets a test iterate while new messages arrive.
         */
        public final List<MessageParams> logMessages = new CopyOnWriteArrayList<>();
        public final List<MessageParams> shownMessages = new CopyOnWriteArrayList<>();
        public final List<PublishDiagnosticsParams> diagnostics = new CopyOnWriteArrayList<>();
        public final List<ShowDocumentParams> shownDocuments = new CopyOnWriteArrayList<>();
        public final List<ApplyWorkspaceEditParams> appliedEdits = new CopyOnWriteArrayList<>();
        public final List<StatusReport> statusReports = new CopyOnWriteArrayList<>();
        public final List<LintMessage> lintMessages = new CopyOnWriteArrayList<>();
        public final List<Map<Object, Object>> testsCollected = new CopyOnWriteArrayList<>();
        public final List<String> projectsUpdated = new CopyOnWriteArrayList<>();
        public final List<Command> clientCommands = new CopyOnWriteArrayList<>();
        /**
         * Volatile, so a replacement a test sets before triggering a command is seen on the
         * listener thread; by default every command is answered with null.
         */
        public volatile Function<Command, Object> commandAnswer = c -> null;

        /**
         * The last diagnostics published for the uri, or null.
         */
        public PublishDiagnosticsParams lastDiagnostics(String uri) {
            // This scans every publish in arrival order and keeps the last match, so publishes for
            // a, b and then a give the second a; with no match it gives null.
            PublishDiagnosticsParams last = null;
            for (PublishDiagnosticsParams p : diagnostics) {
                if (p.getUri().equals(uri)) {
                    last = p;
                }
            }
            return last;
        }

        /**
         * Telemetry is dropped and not recorded.
         */
        @Override
        public void telemetryEvent(Object object) {
        }

        @Override
        public void publishDiagnostics(PublishDiagnosticsParams diagnostics) {
            this.diagnostics.add(diagnostics);
        }

        @Override
        public void showMessage(MessageParams messageParams) {
            shownMessages.add(messageParams);
        }

        @Override
        public CompletableFuture<MessageActionItem> showMessageRequest(ShowMessageRequestParams requestParams) {
            // Answers as if the user picked no action, and the request is not recorded.
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public void logMessage(MessageParams message) {
            logMessages.add(message);
        }

        @Override
        public CompletableFuture<ShowDocumentResult> showDocument(ShowDocumentParams params) {
            shownDocuments.add(params);
            return CompletableFuture.completedFuture(new ShowDocumentResult(true));
        }

        @Override
        public CompletableFuture<ApplyWorkspaceEditResponse> applyEdit(ApplyWorkspaceEditParams params) {
            appliedEdits.add(params);
            // The edit is only recorded and reported as applied; no file on disk changes.
            return CompletableFuture.completedFuture(new ApplyWorkspaceEditResponse(true));
        }

        @Override
        public void sendStatusReport(StatusReport report) {
            statusReports.add(report);
        }

        @Override
        public void sendLintMessage(LintMessage message) {
            lintMessages.add(message);
        }

        @Override
        public void sendTestsCollected(Map<Object, Object> params) {
            testsCollected.add(params);
        }

        @Override
        public void sendProjectsUpdated(String projectsInfo) {
            projectsUpdated.add(projectsInfo);
        }

        @Override
        public CompletableFuture<Object> executeClientCommand(Command command) {
            clientCommands.add(command);
            // Records the command first, then answers with whatever commandAnswer returns for it.
            return CompletableFuture.completedFuture(commandAnswer.apply(command));
        }
    }
}

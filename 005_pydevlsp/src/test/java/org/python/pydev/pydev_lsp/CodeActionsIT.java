/*
 * Drives code actions end to end through ServerHarness. Each test opens a module, waits for the
 * server to publish a named diagnostic, requests actions for that diagnostic's range, picks one by
 * title, and resolves it into a WorkspaceEdit that is compared with exact insertions. One server
 * and client serve every test, so each test opens its own file name. The shared appliedEdits list
 * is filtered by uri or compared against a count taken beforehand. start must finish writing
 * files, initializing and configuring before any test requests diagnostics.
 */
package org.python.pydev.pydev_lsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionContext;
import org.eclipse.lsp4j.CodeActionParams;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.CreateFile;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.ExecuteCommandParams;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.ResourceOperation;
import org.eclipse.lsp4j.TextDocumentEdit;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.WorkspaceEdit;
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonObject;

/**
 * Code actions on undefined names and their resolve, and the pydev.edit.quickFixImport
 * command, against one server whose project holds other.py and util.py.
 */
public class CodeActionsIT {

    /**
     * Created once in start and closed in stop. All tests reuse its server, client and root
     * directory.
     */
    private static ServerHarness h;

    @BeforeClass
    public static void start() throws Exception {
        h = new ServerHarness();
        // The files are written before initialize, so they are on disk when the project is set up.
        // The helper import fix and the util.py edits rely on their contents.
        Files.writeString(new File(h.root, "other.py").toPath(), "def helper(a, b):\n    return a + b\n");
        Files.writeString(new File(h.root, "util.py").toPath(), "X = 1");
        h.initialize();
        // Settings nest as python → pydev → pythonExecutable. Here the interpreter is given by
        // command name rather than by path.
        h.server.getWorkspaceService().didChangeConfiguration(new DidChangeConfigurationParams(
                Map.of("python", Map.of("pydev", Map.of("pythonExecutable", "python3")))));
    }

    @AfterClass
    public static void stop() throws Exception {
        h.close();
    }

    /**
     * The diagnostic with the message, once published for the uri.
     */
    private static Diagnostic diagnostic(String uri, String message) throws InterruptedException {
        // The lambda yields null until diagnostics for the uri exist and one message equals the
        // text exactly. waitFor is allowed up to 60000 ms for that.
        return ServerHarness.waitFor(message, 60000, () -> {
            PublishDiagnosticsParams p = h.client.lastDiagnostics(uri);
            return p == null ? null
                    : p.getDiagnostics().stream().filter(d -> d.getMessage().equals(message)).findFirst().orElse(null);
        });
    }

    private static List<CodeAction> actions(String uri, Diagnostic d) throws Exception {
        List<CodeAction> ret = new ArrayList<>();
        // Up to 180 seconds are allowed, because the first actions may need the project analysed.
        for (Either<Command, CodeAction> e : h.server.getTextDocumentService().codeAction(new CodeActionParams(
                new TextDocumentIdentifier(uri), d.getRange(), new CodeActionContext(List.of(d))))
                .get(180, TimeUnit.SECONDS)) {
            // Only the CodeAction side is kept: an entry holding a Command alone would add null.
            ret.add(e.getRight());
        }
        return ret;
    }

    private static CodeAction action(List<CodeAction> actions, String title) {
        // A missing title fails with the whole action list in the message, so the failure shows
        // what was offered.
        return actions.stream().filter(a -> a.getTitle().equals(title)).findFirst()
                .orElseThrow(() -> new AssertionError(title + " not in " + actions));
    }

    private static WorkspaceEdit resolve(CodeAction action) throws Exception {
        // Only the edit is returned. In otherDiagnosticsAndUnknownActionsGiveNothing the resolved
        // action comes back with no edit, and this returns null.
        return h.server.getTextDocumentService().resolveCodeAction(action).get(60, TimeUnit.SECONDS).getEdit();
    }

    private static TextEdit edit(int line, int col, String text) {
        // Start and end are the same position, giving a pure insertion, which is how every
        // expected edit here is written.
        return new TextEdit(new Range(new Position(line, col), new Position(line, col)), text);
    }

    private static String uri(String name) {
        return "file://" + new File(h.root, name).getAbsolutePath();
    }

    @Test
    public void undefinedNamesGetImportAndCreateFixes() throws Exception {
        String uri = h.open("main.py", "import os\n\n\n# Runs it.\n@staticmethod\ndef run(x):\n"
                + "    return helper(x, b=2) + Widget(x, *os.sep, 3, y=x).size\n");
        List<CodeAction> helperActions = actions(uri, diagnostic(uri, "Undefined variable: helper"));
        Command importCommand = action(helperActions, "from other import helper").getCommand();
        assertEquals("pydev.edit.quickFixImport", importCommand.getCommand());
        // The argument may come back as a JSON string with quotes, so they are stripped before
        // comparing.
        assertEquals(uri, String.valueOf(importCommand.getArguments().get(0)).replace("\"", ""));
        JsonObject importEdit = (JsonObject) importCommand.getArguments().get(1);
        assertEquals("from other import helper\n", importEdit.get("text").getAsString());
        assertEquals(1, importEdit.get("startLine").getAsInt());
        // Created before the top-level statement, its comment and decorator, from the call's arguments.
        assertEquals(Map.of(uri, List.of(edit(3, 0, "def helper(x, b):\n    pass\n\n\n"))),
                resolve(action(helperActions, "Create helper function")).getChanges());
        List<CodeAction> widgetActions = actions(uri, diagnostic(uri, "Undefined variable: Widget"));
        // From Widget(x, *os.sep, 3, y=x), the names x and y are kept, and the starred and literal
        // arguments become arg2 and arg3 by position. helper(x, b=2) likewise gave x and b.
        assertEquals(Map.of(uri, List.of(edit(3, 0, "class Widget:\n    def __init__(self, x, arg2, arg3, y):\n"
                + "        pass\n\n\n"))), resolve(action(widgetActions, "Create Widget class")).getChanges());
    }

    @Test
    public void quickFixImportCommandSendsTheEditToTheClient() throws Exception {
        String uri = h.open("cmd.py", "print(helper(1, 2))\n");
        Command command = action(actions(uri, diagnostic(uri, "Undefined variable: helper")),
                "from other import helper").getCommand();
        // A null argument is skipped.
        List<Object> args = new ArrayList<>(command.getArguments());
        // Inserting null at index 1 moves the edit object to index 2. The command must still find
        // the edit past the null.
        args.add(1, null);
        h.server.getWorkspaceService().executeCommand(new ExecuteCommandParams(command.getCommand(), args))
                .get(60, TimeUnit.SECONDS);
        // The edit reaches the client separately from the command's own result, so the test waits
        // up to 30 s. It filters by uri because earlier tests may have added edits to the shared
        // list.
        WorkspaceEdit applied = ServerHarness.waitFor("applied edit", 30000, () -> h.client.appliedEdits.stream()
                .map(p -> p.getEdit()).filter(e -> e.getChanges().containsKey(uri)).findFirst().orElse(null));
        assertEquals(Map.of(uri, List.of(edit(0, 0, "from other import helper\n"))), applied.getChanges());
    }

    @Test
    public void quickFixImportCommandFailsWithoutArguments() throws Exception {
        // The count is taken first because appliedEdits is shared. Equality at the end shows that
        // this call sent no edit.
        int before = h.client.appliedEdits.size();
        try {
            h.server.getWorkspaceService().executeCommand(new ExecuteCommandParams("pydev.edit.quickFixImport",
                    new ArrayList<>())).get(60, TimeUnit.SECONDS);
            fail("An empty argument list must fail.");
        } catch (ExecutionException e) {
            // The server's error comes out of the future as an ExecutionException wrapping a
            // ResponseErrorException.
            assertTrue(e.getCause() instanceof ResponseErrorException);
        }
        assertEquals(before, h.client.appliedEdits.size());
    }

    @Test
    public void attributeOfUndefinedModuleCreatesInThatModule() throws Exception {
        // tools has no file on disk, while util.py exists, so the two names lead to a new-module
        // fix and an existing-module fix.
        String uri = h.open("mods.py", "print(tools.make(1), util.Conf)\n");
        List<CodeAction> toolsActions = actions(uri, diagnostic(uri, "Undefined variable: tools"));
        List<Either<TextDocumentEdit, ResourceOperation>> changes = resolve(
                action(toolsActions, "Create make function at new module tools.py")).getDocumentChanges();
        // The document changes are ordered: index 0 is the CreateFile (right side), and index 1 is
        // the text edit into it (left side). Reordering them would edit a file before it exists.
        assertEquals(uri("tools.py"), ((CreateFile) changes.get(0).getRight()).getUri());
        assertEquals(uri("tools.py"), changes.get(1).getLeft().getTextDocument().getUri());
        // The literal argument 1 has no name, so it becomes arg1.
        assertEquals(List.of(edit(0, 0, "def make(arg1):\n    pass\n")), changes.get(1).getLeft().getEdits());
        List<CodeAction> utilActions = actions(uri, diagnostic(uri, "Undefined variable: util"));
        TextDocumentEdit utilEdit = resolve(action(utilActions, "Create Conf class at util.py")).getDocumentChanges()
                .get(0).getLeft();
        assertEquals(uri("util.py"), utilEdit.getTextDocument().getUri());
        assertEquals(List.of(edit(0, 5, "\n\n\nclass Conf:\n    pass\n")), utilEdit.getEdits());
        // A name whose attribute is read is offered as a class, not as a function.
        assertTrue(utilActions.stream().noneMatch(a -> a.getTitle().equals("Create util function")));
        action(utilActions, "Create util class");
    }

    @Test
    public void undefinedAttributeOfSelfCreatesAMethodAtTheEndOfItsClass() throws Exception {
        String uri = h.open("meth.py", "class C:\n    def m(self):\n        return self.compute(1)\n\n    x = 1\n");
        // The range is built by hand on "        return self.compute(1)": 8 spaces plus "return "
        // gives 15, plus "self." gives 20, and the 7 letters of compute end at 27.
        Diagnostic d = new Diagnostic(new Range(new Position(2, 20), new Position(2, 27)),
                "Undefined variable: compute");
        d.setCode("3");
        List<CodeAction> actions = actions(uri, d);
        assertEquals(1, actions.size());
        assertEquals(Map.of(uri, List.of(edit(4, 9, "\n\n    def compute(self, arg1):\n        pass"))),
                resolve(action(actions, "Create compute method at C")).getChanges());
    }

    @Test
    public void otherDiagnosticsAndUnknownActionsGiveNothing() throws Exception {
        String uri = h.open("unused.py", "import os\n");
        // A diagnostic that is not an undefined name yields an empty list, not an error.
        assertEquals(List.of(), actions(uri, diagnostic(uri, "Unused import: os")));
        CodeAction stale = new CodeAction("Create x class");
        // The data names an open uri, but the server knows no action that matches it, so resolving
        // gives a null edit.
        stale.setData(List.of(uri, 1));
        assertNull(resolve(stale));
    }
}

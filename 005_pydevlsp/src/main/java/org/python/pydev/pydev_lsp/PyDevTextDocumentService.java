/*
 * Answers the LSP text document requests of the PyDev language server. Open, change, save and
 * close notifications go straight to the document life-cycle handler; every query first looks up
 * the editor buffer for its uri, turns LSP positions into offsets in that buffer's IDocument, asks
 * PyDev's completion, formatting, definition or quick-fix code, and turns the results back into
 * LSP types. Most queries run in CompletableFutures.computeAsync, off the thread that reads
 * messages. Completion and codeAction each keep a map from item ids to proposals of their latest
 * request, which resolveCompletionItem and resolveCodeAction later read, so only ids from the
 * latest request can be resolved. The three setters have to run before any request arrives.
 */
package org.python.pydev.pydev_lsp;

import com.python.pydev.analysis.additionalinfo.AbstractAdditionalTokensInfo;
import com.python.pydev.analysis.additionalinfo.AdditionalProjectInterpreterInfo;
import com.python.pydev.analysis.additionalinfo.TokenInfo;
import com.python.pydev.analysis.refactoring.quick_fixes.AddTokenAndImportStatement;
import com.python.pydev.analysis.refactoring.tdd.TddQuickFixes;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ls.core.LSPLog;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionParams;
import org.eclipse.lsp4j.CodeLens;
import org.eclipse.lsp4j.CodeLensParams;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.CreateFile;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionList;
import org.eclipse.lsp4j.CompletionParams;
import org.eclipse.lsp4j.DefinitionParams;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.DocumentFormattingParams;
import org.eclipse.lsp4j.DocumentOnTypeFormattingParams;
import org.eclipse.lsp4j.DocumentRangeFormattingParams;
import org.eclipse.lsp4j.DocumentSymbol;
import org.eclipse.lsp4j.DocumentSymbolParams;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.LocationLink;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.ReferenceParams;
import org.eclipse.lsp4j.ResourceOperation;
import org.eclipse.lsp4j.SymbolInformation;
import org.eclipse.lsp4j.TextDocumentEdit;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.eclipse.lsp4j.WorkspaceEdit;
import org.eclipse.lsp4j.jsonrpc.CompletableFutures;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.services.TextDocumentService;
import org.python.pydev.ast.codecompletion.PyCodeCompletion;
import org.python.pydev.ast.codecompletion.revisited.modules.SourceModule;
import org.python.pydev.ast.formatter.PyFormatter;
import org.python.pydev.ast.item_pointer.ItemPointer;
import org.python.pydev.ast.refactoring.PyRefactoringFindDefinition;
import org.python.pydev.core.IInfo;
import org.python.pydev.core.IPyEdit;
import org.python.pydev.core.IPythonNature;
import org.python.pydev.core.autoedit.DefaultIndentPrefs;
import org.python.pydev.core.docutils.PySelection;
import org.python.pydev.parser.jython.SimpleNode;
import org.python.pydev.parser.jython.ast.ClassDef;
import org.python.pydev.parser.jython.ast.FunctionDef;
import org.python.pydev.parser.visitors.NodeUtils;
import org.python.pydev.parser.visitors.scope.ASTEntry;
import org.python.pydev.parser.visitors.scope.EasyASTIteratorVisitor;
import org.python.pydev.pydev_lsp.commands.ILSPCommandConstants;
import org.python.pydev.pydev_lsp.commands.ListTestsCommand;
import org.python.pydev.pydev_lsp.completions.ConvertCompletionsToLSP;
import org.python.pydev.pydev_lsp.completions.ICompletionProposalRefactorCompletion;
import org.python.pydev.pydev_lsp.completions.LSPCompletionProposal;
import org.python.pydev.pydev_lsp.completions.LSPCompletionTemplateProposal;
import org.python.pydev.shared_core.code_completion.ICompletionProposalHandle;
import org.python.pydev.shared_core.structure.Tuple;
import org.python.pydev.pydev_lsp.projects.PyDevProjects;
import org.python.pydev.pydev_lsp.settings.PyDevSettings;

/**
 * The text document requests: the buffers' life cycle goes to the PyDevDocumentLifeCycleHandler,
 * the rest is answered from the buffers.
 */
public class PyDevTextDocumentService implements TextDocumentService {

    /**
     * Every method depends on this handler, which supplies the open buffers.
     */
    private PyDevDocumentLifeCycleHandler documentLifeCycleHandler;
    private PyDevProjects pyDevProjects;
    private PyDevSettings pyDevSettings;

    public void setDocumentLifeCycleHandler(PyDevDocumentLifeCycleHandler documentLifeCycleHandler) {
        this.documentLifeCycleHandler = documentLifeCycleHandler;
    }

    public void setPyDevProjects(PyDevProjects pyDevProjects) {
        this.pyDevProjects = pyDevProjects;
    }

    public void setPyDevSettings(PyDevSettings pyDevSettings) {
        this.pyDevSettings = pyDevSettings;
    }

    @Override
    public void didOpen(DidOpenTextDocumentParams params) {
        documentLifeCycleHandler.didOpen(params);
    }

    @Override
    public void didChange(DidChangeTextDocumentParams params) {
        documentLifeCycleHandler.didChange(params);
    }

    @Override
    public void didClose(DidCloseTextDocumentParams params) {
        documentLifeCycleHandler.didClose(params);
    }

    @Override
    public void didSave(DidSaveTextDocumentParams params) {
        documentLifeCycleHandler.didSave(params);
    }

    /**
     * Null when the uri was never opened, is already closed or its buffer could not be created;
     * callers then answer with an empty result.
     */
    private PyDevEditorBuffer getBuffer(String uri) {
        PyDevEditorBuffer buffer = documentLifeCycleHandler.getPyDevEditorBuffer(uri);
        if (buffer == null) {
            LSPLog.logInfo("No open buffer for: " + uri);
        }
        return buffer;
    }

    /**
     * The proposals of the last completion, by the data id of their items, for resolve.
     */
    private volatile Map<Integer, ICompletionProposalHandle> lastCompletionProposals = new HashMap<>();

    @Override
    public CompletableFuture<Either<List<CompletionItem>, CompletionList>> completion(CompletionParams params) {
        // computeAsync runs the body on another thread, so the document may change between the
        // offset calculation and the proposals.
        return CompletableFutures.computeAsync(cc -> {
            ArrayList<CompletionItem> items = new ArrayList<>();
            PyDevEditorBuffer buffer = getBuffer(params.getTextDocument().getUri());
            if (buffer != null) {
                IDocument doc = buffer.getDocument().document;
                int offset = StructureTranslationUtilities.toOffset(doc, params.getPosition());
                List<ICompletionProposalHandle> proposals = PyCodeCompletion
                        .getCodeCompletionProposals(buffer.createPyEdit(new PySelection(doc, offset)), offset);
                // Proposals insert text indented with the project's indentation string.
                String indentString = DefaultIndentPrefs.get(buffer.getProject()).getIndentationString();
                // Fills items with the converted proposals and returns the proposals keyed by the
                // ids it stored in the items' data.
                Map<Integer, ICompletionProposalHandle> idToProposal = ConvertCompletionsToLSP
                        .convertProposalsToLSP(items, proposals, buffer, offset, pyDevSettings, indentString);
                // Templates are not converted above: each makes its own item.
                for (ICompletionProposalHandle proposal : proposals) {
                    if (proposal instanceof LSPCompletionTemplateProposal) {
                        items.add(((LSPCompletionTemplateProposal) proposal).asCompletionItem(idToProposal, offset,
                                pyDevSettings));
                    }
                }
                // Replacing the whole map drops the ids of any earlier completion; the field is
                // volatile so the resolve request, running on another thread, sees the new map.
                lastCompletionProposals = idToProposal;
            }
            return Either.forLeft(items);
        });
    }

    @Override
    public CompletableFuture<CompletionItem> resolveCompletionItem(CompletionItem unresolved) {
        ICompletionProposalHandle proposal = null;
        if (unresolved.getData() != null) {
            // The id comes back from the client as a JSON number, so it is read as a Double and
            // passed to asInt to form the map key.
            proposal = lastCompletionProposals.get(StructureTranslationUtilities.asInt(
                    JSONUtility.toModel(unresolved.getData(), Double.class)));
        }
        // Template proposals fill in the item themselves; others only get their additional info as
        // documentation, and an unknown id leaves the item as it came.
        if (proposal instanceof LSPCompletionTemplateProposal) {
            ((LSPCompletionTemplateProposal) proposal).resolveCompletionItem(unresolved);
        } else if (proposal != null && proposal.getAdditionalProposalInfo() != null) {
            unresolved.setDocumentation(proposal.getAdditionalProposalInfo());
        }
        return CompletableFuture.completedFuture(unresolved);
    }

    @Override
    public CompletableFuture<List<? extends TextEdit>> onTypeFormatting(DocumentOnTypeFormattingParams params) {
        // Stays empty for any character other than the three handled below.
        List<? extends TextEdit> edits = Collections.emptyList();
        PyDevEditorBuffer buffer = getBuffer(params.getTextDocument().getUri());
        if (buffer != null) {
            IDocument doc = buffer.getDocument().document;
            Position position = params.getPosition();
            int offset = StructureTranslationUtilities.toOffset(doc, position);
            PyDevAutoTypeFormatter formatter = new PyDevAutoTypeFormatter(DefaultIndentPrefs.get(buffer.getProject()));
            try {
                // The position is just after the typed character.
                switch (params.getCh()) {
                    case "(":
                        edits = formatter.autoFormatOnOpenParens(doc, offset, position);
                        break;
                    case " ":
                        // For a space or colon the offset is moved back by one to point at the
                        // typed character itself, while an open parenthesis passes the offset just
                        // after it.
                        edits = formatter.autoFormatOnSpace(doc, offset - 1, position);
                        break;
                    case ":":
                        edits = formatter.autoFormatOnColon(doc, offset - 1, position);
                        break;
                }
            } catch (Exception e) {
                // A failing formatter call leaves the edits empty.
                LSPLog.log(e);
            }
        }
        return CompletableFuture.completedFuture(edits);
    }

    @Override
    public CompletableFuture<List<? extends TextEdit>> formatting(DocumentFormattingParams params) {
        // A null range makes format take the whole document.
        return format(params.getTextDocument().getUri(), null);
    }

    @Override
    public CompletableFuture<List<? extends TextEdit>> rangeFormatting(DocumentRangeFormattingParams params) {
        return format(params.getTextDocument().getUri(), params.getRange());
    }

    /**
     * Formats the whole document, or the lines of the range, with the formatter of the settings,
     * as one edit that replaces them.
     */
    private CompletableFuture<List<? extends TextEdit>> format(String uri, Range range) {
        return CompletableFutures.computeAsync(cc -> {
            PyDevEditorBuffer buffer = getBuffer(uri);
            if (buffer == null) {
                return Collections.<TextEdit> emptyList();
            }
            IDocument doc = buffer.getDocument().document;
            try {
                int start = 0;
                int end = doc.getLength();
                if (range != null) {
                    start = doc.getLineOffset(range.getStart().getLine());
                    int endLine = range.getEnd().getLine();
                    end = endLine + 1 < doc.getNumberOfLines() ? doc.getLineOffset(endLine + 1) : doc.getLength();
                }
                String text = doc.get(start, end - start);
                // The formatter works on the text of the span alone, with the selection placed at
                // its start.
                String formatted = PyFormatter.format(buffer.createPyEdit(new PySelection(doc, start)), text);
                // A null or unchanged result yields no edit, so the client's document is not
                // touched.
                if (formatted == null || formatted.equals(text)) {
                    return Collections.<TextEdit> emptyList();
                }
                // One edit replaces the whole span with the formatted text.
                return List.of(new TextEdit(StructureTranslationUtilities.toRange(doc, start, end - start), formatted));
            } catch (Exception e) {
                LSPLog.log(e);
                return Collections.<TextEdit> emptyList();
            }
        });
    }

    /**
     * Pointers that convert to no location are dropped.
     */
    private static List<Location> toLocations(List<ItemPointer> pointers) {
        List<Location> locations = new ArrayList<>();
        for (ItemPointer pointer : pointers) {
            Location location = StructureTranslationUtilities.toLocation(pointer);
            if (location != null) {
                locations.add(location);
            }
        }
        return locations;
    }

    @Override
    public CompletableFuture<Either<List<? extends Location>, List<? extends LocationLink>>> definition(
            DefinitionParams params) {
        return CompletableFutures.computeAsync(cc -> {
            List<Location> locations = new ArrayList<>();
            PyDevEditorBuffer buffer = getBuffer(params.getTextDocument().getUri());
            if (buffer != null) {
                IDocument doc = buffer.getDocument().document;
                int offset = StructureTranslationUtilities.toOffset(doc, params.getPosition());
                // Definition answers always use the Location form of the Either.
                locations = toLocations(PyRefactoringFindDefinition
                        .findDefinition(buffer.createPyEdit(new PySelection(doc, offset)), offset));
            }
            return Either.forLeft(locations);
        });
    }

    @Override
    public CompletableFuture<List<? extends Location>> references(ReferenceParams params) {
        return CompletableFutures.computeAsync(cc -> {
            PyDevEditorBuffer buffer = getBuffer(params.getTextDocument().getUri());
            if (buffer == null) {
                return Collections.<Location> emptyList();
            }
            IDocument doc = buffer.getDocument().document;
            int offset = StructureTranslationUtilities.toOffset(doc, params.getPosition());
            IPyEdit edit = buffer.createPyEdit(new PySelection(doc, offset));
            List<Location> locations = toLocations(PyRefactoringFindDefinition.findReferences(edit, offset));
            if (!params.getContext().isIncludeDeclaration()) {
                // The declaration is where definition goes.
                locations.removeAll(toLocations(PyRefactoringFindDefinition.findDefinition(edit, offset)));
            }
            return locations;
        });
    }

    @Override
    public CompletableFuture<List<Either<SymbolInformation, DocumentSymbol>>> documentSymbol(
            DocumentSymbolParams params) {
        return CompletableFutures.computeAsync(cc -> {
            List<Either<SymbolInformation, DocumentSymbol>> ret = new ArrayList<>();
            Optional<SimpleNode> ast = getAst(params.getTextDocument().getUri());
            // Without a buffer or a parsed AST the answer is an empty list.
            EasyASTIteratorVisitor visitor = ast.isPresent() ? EasyASTIteratorVisitor.create(ast.get()) : null;
            if (visitor == null) {
                return ret;
            }
            // Each class, method and function, nested under the entry that holds it.
            Map<ASTEntry, DocumentSymbol> entryToSymbol = new HashMap<>();
            List<ASTEntry> entries = new ArrayList<>();
            // A symbol is nested only when its parent entry came earlier in this iteration;
            // otherwise it is added at the top level.
            visitor.getClassesAndMethodsIterator().forEachRemaining(entries::add);
            for (ASTEntry entry : entries) {
                String name = NodeUtils.getFullRepresentationString(entry.node);
                // AST lines and columns start at 1 while LSP positions start at 0, hence the
                // subtraction.
                int line = entry.node.beginLine - 1;
                // Any entry that is not a ClassDef is handled as a FunctionDef.
                SimpleNode nameNode = entry.node instanceof ClassDef ? ((ClassDef) entry.node).name
                        : ((FunctionDef) entry.node).name;
                int col = nameNode.beginColumn - 1;
                // The full range runs from column 0 of the definition's line to column 0 of
                // entry.endLine.
                Range range = new Range(new Position(line, 0), new Position(entry.endLine, 0));
                int nameLine = nameNode.beginLine - 1;
                // The selection covers the name on its own line; a name "foo" starting at AST
                // column 5 spans columns 4 to 7.
                Range selection = new Range(new Position(nameLine, col), new Position(nameLine, col + name.length()));
                DocumentSymbol symbol = new DocumentSymbol(name, ConvertCompletionsToLSP.getSymbolKind(
                        entry.node instanceof ClassDef ? TokenInfo.TYPE_CLASS : TokenInfo.TYPE_METHOD), range,
                        selection);
                // An empty list is set now so entries visited later can add themselves as
                // children.
                symbol.setChildren(new ArrayList<>());
                entryToSymbol.put(entry, symbol);
                DocumentSymbol parent = entry.parent == null ? null : entryToSymbol.get(entry.parent);
                if (parent != null) {
                    parent.getChildren().add(symbol);
                } else {
                    ret.add(Either.forRight(symbol));
                }
            }
            return ret;
        });
    }

    private Optional<SimpleNode> getAst(String uri) {
        PyDevEditorBuffer buffer = getBuffer(uri);
        if (buffer == null) {
            return Optional.empty();
        }
        // Empty when the buffer yields no AST.
        return buffer.createAST().map(SourceModule::getAst);
    }

    @Override
    public CompletableFuture<List<? extends CodeLens>> codeLens(CodeLensParams params) {
        return CompletableFutures.computeAsync(cc -> {
            List<CodeLens> lenses = new ArrayList<>();
            String uri = params.getTextDocument().getUri();
            PyDevEditorBuffer buffer = getBuffer(uri);
            // A present AST means getBuffer found a buffer, so buffer is not null below.
            Optional<SimpleNode> ast = getAst(uri);
            if (ast.isEmpty()) {
                return lenses;
            }
            // The test finder gets the uri, the buffer's file path and the AST; a null result
            // yields no lenses.
            List<Map<String, Object>> tests = ListTestsCommand.getTestsFromAst(uri, buffer.getFile().toString(),
                    ast.get());
            if (tests != null) {
                for (Map<String, Object> test : tests) {
                    // Each test map carries its LSP range under "range".
                    Range range = (Range) test.get("range");
                    // Each test gets two lenses over the same range, run and debug, each passing
                    // the test map itself as the command argument.
                    lenses.add(new CodeLens(range,
                            new Command("Run Test", ILSPCommandConstants.PYDEV_RUN_TEST, List.of(test)), null));
                    lenses.add(new CodeLens(range,
                            new Command("Debug Test", ILSPCommandConstants.PYDEV_DEBUG_TEST, List.of(test)), null));
                }
            }
            return lenses;
        });
    }

    /**
     * The create fixes of the last code action request, by the data id of their actions, for
     * resolve.
     */
    private volatile Map<Integer, ICompletionProposalRefactorCompletion> lastCreateFixes = new HashMap<>();

    @Override
    public CompletableFuture<List<Either<Command, CodeAction>>> codeAction(CodeActionParams params) {
        return CompletableFutures.computeAsync(cc -> {
            List<Either<Command, CodeAction>> ret = new ArrayList<>();
            String uri = params.getTextDocument().getUri();
            PyDevEditorBuffer buffer = getBuffer(uri);
            if (buffer == null) {
                return ret;
            }
            IDocument doc = buffer.getDocument().document;
            // Built fresh for this request and published to lastCreateFixes only at the end.
            Map<Integer, ICompletionProposalRefactorCompletion> createFixes = new HashMap<>();
            for (Diagnostic diagnostic : params.getContext().getDiagnostics()) {
                // Only string codes are read; a diagnostic without a code is skipped.
                String code = diagnostic.getCode() == null ? null : diagnostic.getCode().getLeft();
                // Only undefined-variable diagnostics get actions here.
                if (!PyDevCodeAnalysis.TYPE_UNDEFINED_VARIABLE_CODE.equals(code)) {
                    continue;
                }
                int offset = StructureTranslationUtilities.toOffset(doc, diagnostic.getRange().getStart());
                int endOffset = StructureTranslationUtilities.toOffset(doc, diagnostic.getRange().getEnd());
                // The selection covers the diagnostic's span, and the text of that span is the
                // undefined name.
                PySelection ps = new PySelection(doc, offset, endOffset - offset);
                String name;
                try {
                    name = doc.get(offset, endOffset - offset);
                } catch (Exception e) {
                    LSPLog.log(e);
                    continue;
                }
                // Import actions come first in the answer, then the create fixes.
                addImportActions(ret, uri, buffer, doc, offset, name, diagnostic);
                LSPMarkerInfoForAnalysis marker = new LSPMarkerInfoForAnalysis(ps, diagnostic.getMessage(), code);
                for (ICompletionProposalHandle proposal : TddQuickFixes.getCreateProposals(buffer.createPyEdit(ps),
                        ps, marker)) {
                    if (proposal instanceof ICompletionProposalRefactorCompletion) {
                        CodeAction action = new CodeAction(proposal.getDisplayString());
                        action.setKind("quickfix");
                        action.setDiagnostics(List.of(diagnostic));
                        // The proposal's identity hash serves as its id; data carries the uri and
                        // that id so resolveCodeAction can find both the buffer and the fix.
                        int id = System.identityHashCode(proposal);
                        action.setData(List.of(uri, id));
                        createFixes.put(id, (ICompletionProposalRefactorCompletion) proposal);
                        ret.add(Either.forRight(action));
                    }
                }
            }
            // Replaces the previous request's fixes, so only actions from this request can be
            // resolved.
            lastCreateFixes = createFixes;
            return ret;
        });
    }

    /**
     * One action per module of the project (or interpreter) that defines the name, which runs the
     * quick-fix import command with the import edit.
     */
    private void addImportActions(List<Either<Command, CodeAction>> ret, String uri, PyDevEditorBuffer buffer,
            IDocument doc, int offset, String name, Diagnostic diagnostic) {
        // Without a Python nature there is no token index to search, so no import actions are
        // added.
        IPythonNature nature = buffer.getPythonNature();
        if (nature == null) {
            return;
        }
        AddTokenAndImportStatement addTokenAndImportStatement = new AddTokenAndImportStatement(doc, '\n', offset,
                pyDevSettings.getAddLocalImports(), pyDevSettings.getAddLocalImportsOnTopOfMethod(), true, 80);
        String indentString = DefaultIndentPrefs.get(buffer.getProject()).getIndentationString();
        try {
            for (Tuple<AbstractAdditionalTokensInfo, IPythonNature> info : AdditionalProjectInterpreterInfo
                    .getAdditionalInfoAndNature(nature, true, false)) {
                for (IInfo token : info.o1.getAllTokens()) {
                    // Only tokens with exactly this name, a declaring module, and a null or empty
                    // path are offered.
                    if (!name.equals(token.getName()) || token.getDeclaringModuleName() == null
                            || (token.getPath() != null && !token.getPath().isEmpty())) {
                        continue;
                    }
                    // A name "foo" declared in module "pkg.mod" becomes the action "from pkg.mod
                    // import foo".
                    String importRep = "from " + token.getDeclaringModuleName() + " import " + name;
                    AddTokenAndImportStatement.ComputedInfo computedInfo = new AddTokenAndImportStatement.ComputedInfo(
                            importRep, offset, 0, indentString, "", false, 0, doc);
                    // createTextEdit fills computedInfo.replaceEdit, and only the last of those
                    // edits becomes the LSP edit.
                    addTokenAndImportStatement.createTextEdit(computedInfo);
                    TextEdit edit = StructureTranslationUtilities.convertToLSPTextEdit(doc,
                            computedInfo.replaceEdit.get(computedInfo.replaceEdit.size() - 1));
                    // The edit travels as a plain map of line, column and text so it can pass
                    // through the command's JSON arguments.
                    Map<String, Object> editArg = new HashMap<>();
                    editArg.put("startLine", edit.getRange().getStart().getLine());
                    editArg.put("startCol", edit.getRange().getStart().getCharacter());
                    editArg.put("endLine", edit.getRange().getEnd().getLine());
                    editArg.put("endCol", edit.getRange().getEnd().getCharacter());
                    editArg.put("text", edit.getNewText());
                    CodeAction action = new CodeAction(importRep);
                    action.setKind("quickfix");
                    action.setDiagnostics(List.of(diagnostic));
                    // The action carries no WorkspaceEdit; the quick-fix import command applies
                    // the edit when the client runs it.
                    action.setCommand(new Command(importRep, PyDevLanguageServer.QUICK_FIX_IMPORT_COMMAND_ID,
                            List.of(uri, editArg)));
                    ret.add(Either.forRight(action));
                }
            }
        } catch (Exception e) {
            LSPLog.log(e);
        }
    }

    @Override
    public CompletableFuture<CodeAction> resolveCodeAction(CodeAction unresolved) {
        return CompletableFutures.computeAsync(cc -> {
            // Data comes back as the JSON list [uri, id]; when it is a gson tree, JSONUtility's
            // number strategy turns a whole-number id into an Integer.
            List<?> data = JSONUtility.toModel(unresolved.getData(), List.class);
            // Data of any other shape leaves the action unresolved, without an edit.
            if (data == null || data.size() != 2) {
                return unresolved;
            }
            String uri = StructureTranslationUtilities.asString(data.get(0));
            // Ids from an earlier request are no longer in the map, so their fixes return
            // unresolved.
            ICompletionProposalRefactorCompletion fix = lastCreateFixes.get(StructureTranslationUtilities.asInt(data.get(1)));
            PyDevEditorBuffer buffer = getBuffer(uri);
            if (fix == null || buffer == null) {
                return unresolved;
            }
            try {
                IDocument doc = buffer.getDocument().document;
                // The PyEdit has its selection at offset 0.
                IPyEdit edit = buffer.createPyEdit(new PySelection(doc, 0));
                Optional<File> target = fix.getTargetFile();
                if (target.isEmpty()) {
                    // A fix without a target file edits the requesting document itself, under its
                    // uri.
                    unresolved.setEdit(new WorkspaceEdit(Map.of(uri, List.of(fix.createTextEdit(doc, edit)))));
                } else {
                    // A fix for another module edits that module's file, created when missing.
                    File file = target.get();
                    String targetUri = Uris.toUri(file).toString();
                    boolean exists = file.exists();
                    // The edit is computed against the target file's current text, or against an
                    // empty document when the file does not exist yet.
                    TextEdit textEdit = fix.createTextEdit(new Document(exists ? Files.readString(file.toPath()) : ""),
                            edit);
                    List<Either<TextDocumentEdit, ResourceOperation>> changes = new ArrayList<>();
                    // The CreateFile operation is listed ahead of the text edit so the file exists
                    // before the client applies the edit.
                    if (!exists) {
                        changes.add(Either.forRight(new CreateFile(targetUri)));
                    }
                    changes.add(Either.forLeft(new TextDocumentEdit(
                            new VersionedTextDocumentIdentifier(targetUri, null), List.of(textEdit))));
                    unresolved.setEdit(new WorkspaceEdit(changes));
                }
            } catch (Exception e) {
                // On failure the error is logged and the action goes back without the edit.
                LSPLog.log(e);
            }
            return unresolved;
        });
    }
}

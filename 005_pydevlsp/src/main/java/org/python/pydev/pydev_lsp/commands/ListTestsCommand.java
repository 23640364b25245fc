/*
 * Collects pytest-style tests from a Python document for the client. execute reads the uri
 * argument, normalizes it and looks up the matching editor buffer in the document life-cycle
 * handler. The buffer's AST is then scanned for module-level functions and for methods directly
 * inside top-level classes whose names start with "test". Each hit becomes a map with uri, path,
 * name and a zero-based range; a missing buffer, module or AST gives a null result instead of an
 * error. The static helpers are also called by the file-change builder.
 */
package org.python.pydev.pydev_lsp.commands;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.eclipse.ls.core.LSPLog;
import org.eclipse.lsp4j.ExecuteCommandParams;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.python.pydev.ast.codecompletion.revisited.modules.SourceModule;
import org.python.pydev.parser.jython.SimpleNode;
import org.python.pydev.parser.jython.ast.ClassDef;
import org.python.pydev.parser.visitors.NodeUtils;
import org.python.pydev.parser.visitors.scope.ASTEntry;
import org.python.pydev.parser.visitors.scope.EasyASTIteratorVisitor;
import org.python.pydev.pydev_lsp.PyDevDocumentLifeCycleHandler;
import org.python.pydev.pydev_lsp.PyDevEditorBuffer;
import org.python.pydev.pydev_lsp.Uris;
import org.python.pydev.shared_core.string.FastStringBuffer;

public class ListTestsCommand implements ILSPCommand {

    private PyDevDocumentLifeCycleHandler documentLifeCycleHandler;

    @Override
    public String getCommandId() {
        return ILSPCommandConstants.PYDEV_LIST_TESTS;
    }

    @Override
    public void setDocumentLifeCycleHandler(PyDevDocumentLifeCycleHandler documentLifeCycleHandler) {
        this.documentLifeCycleHandler = documentLifeCycleHandler;
    }

    /**
     * The double cast through CompletableFuture<?> is needed because generic types are invariant:
     * a future of a list cannot be cast directly to a future of Object.
     */
    @SuppressWarnings("unchecked")
    @Override
    public CompletableFuture<Object> execute(ExecuteCommandParams params) {
        Optional<String> uriFromParams = getUriFromParams(params);
        if (uriFromParams.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }
        String uri = uriFromParams.get();
        return (CompletableFuture<Object>) (CompletableFuture<?>) getTestsFromUri(documentLifeCycleHandler,
                Uris.normalizeUri(uri.toString()));
    }

    public static CompletableFuture<List<Map<String, Object>>> getTestsFromUri(
            PyDevDocumentLifeCycleHandler documentLifeCycleHandler, String uri) {
        // Check if this URI is represented by a known editor and get the in-memory representation to
        // collect the tests in.
        PyDevEditorBuffer buffer = documentLifeCycleHandler.getPyDevEditorBuffer(uri.toString());
        // Only documents with an editor buffer are handled; an unknown uri gives a completed null
        // result.
        if (buffer == null) {
            LSPLog.logInfo("Unable to get editor buffer for uri: " + uri);
            return CompletableFuture.completedFuture((null));
        }

        // An empty module and a module without an AST both end in a null result; only the latter
        // is logged.
        Optional<SourceModule> sourceModule = buffer.createAST();
        if (sourceModule.isEmpty()) {
            return CompletableFuture.completedFuture((null));
        }
        SourceModule module = sourceModule.get();
        SimpleNode ast = module.getAst();
        if (ast == null) {
            LSPLog.logInfo("No AST found available when trying to collect tests for: " + uri);
            return CompletableFuture.completedFuture((null));
        }
        List<Map<String, Object>> testsFromAst = getTestsFromAst(uri, buffer.getFile().toString(), ast);
        return CompletableFuture.completedFuture(testsFromAst);
    }

    /**
     * Returns null only when the visitor cannot be created, otherwise a possibly empty list. Class
     * methods are gathered before module-level functions, so they come first in the result.
     */
    public static List<Map<String, Object>> getTestsFromAst(String uri, String path, SimpleNode ast) {
        EasyASTIteratorVisitor visitor = EasyASTIteratorVisitor.create(ast);
        if (visitor == null) {
            LSPLog.logInfo("Unable to create EasyASTIteratorVisitor for: " + uri);
            return null;
        }
        if (visitor != null) {
            boolean pytestEnabled = true;

            // To start we'll just do pytest...
            Iterator<ASTEntry> it = visitor.getClassesIterator();
            ArrayList<ASTEntry> resultList = new ArrayList<>();
            while (it.hasNext()) {
                ASTEntry next = it.next();
                // Nested classes are skipped, so methods of a class defined inside another class
                // or function are never reported.
                if (next.parent != null) {
                    // We only want the outer-level classes.
                    continue;
                }
                if (pytestEnabled) {
                    collectClassChildren(visitor, resultList, next);
                }
            }

            if (pytestEnabled) {
                // This pass keeps only functions with no parent, i.e. module-level ones; methods
                // inside classes were already gathered through collectClassChildren.
                it = visitor.getMethodsIterator();
                while (it.hasNext()) {
                    ASTEntry next = it.next();
                    if (next.parent != null) {
                        // We only want the outer-level methods.
                        continue;
                    }
                    resultList.add(next);
                }
            }

            List<Map<String, Object>> finalList = new ArrayList<>();
            // One buffer is reused for every dotted name; clear() resets it before each use.
            FastStringBuffer buf = new FastStringBuffer(15);
            for (ASTEntry entry : resultList) {
                Map<String, Object> entryMap = new HashMap<>();
                entryMap.put("uri", uri);
                entryMap.put("path", path);

                // TODO: Process locations and other things...
                String name = NodeUtils.getFullRepresentationString(entry.node);
                // The prefix filter looks only at the function's own name: test_a in class Foo is
                // kept as Foo.test_a, while helper in class TestFoo is dropped.
                if (name.startsWith("test")) {
                    if (entry.parent != null) {
                        String parentName = NodeUtils.getFullRepresentationString(entry.parent.node);
                        entryMap.put("name", buf.clear().append(parentName).append('.').append(name).toString());
                    } else {
                        entryMap.put("name", name);
                    }
                    int startLine = entry.node.beginLine - 1;
                    int startCol = entry.node.beginColumn - 1;
                    Position start = new Position(startLine, startCol);
                    Position end = new Position(startLine, startCol + name.length());
                    Range range = new Range(start, end);
                    entryMap.put("range", range);

                    // Entries whose name lacks the test prefix never reach this point, and their
                    // map is discarded.
                    finalList.add(entryMap);
                }
            }
            return finalList;

        }
        return null;
    }

    /**
     * Adds to the result list the methods directly inside the given class.
     *
     * @param entry {@link ASTEntry} with a {@link ClassDef}
     */
    private static void collectClassChildren(EasyASTIteratorVisitor visitor, ArrayList<ASTEntry> resultList,
            ASTEntry entry) {
        // Only ClassDef entries add anything; each call rescans every method and keeps those whose
        // parent node is this exact class, so methods of nested classes are not included.
        if (entry.node instanceof ClassDef) {
            // If it's a class we also want to find all its children.
            Iterator<ASTEntry> it2 = visitor.getMethodsIterator();
            while (it2.hasNext()) {
                ASTEntry next2 = it2.next();
                if (next2.parent != null && next2.parent.node == entry.node) {
                    resultList.add(next2);
                }
            }
        }
    }

}

// Stand-in for the code model's create quick fixes: create class/method/function proposals for an
// undefined name, created through the CompletionProposalFactory.
package com.python.pydev.analysis.refactoring.tdd;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.python.pydev.core.ICodeCompletionASTManager;
import org.python.pydev.core.IMarkerInfoForAnalysis;
import org.python.pydev.core.IPyEdit;
import org.python.pydev.core.IPythonNature;
import org.python.pydev.core.MisconfigurationException;
import org.python.pydev.core.ModulesKey;
import org.python.pydev.core.docutils.PySelection;
import org.python.pydev.core.proposals.CompletionProposalFactory;
import org.python.pydev.core.proposals.ICompletionProposalFactory;
import org.python.pydev.parser.PyTokenizer;
import org.python.pydev.parser.PyTokenizer.LogicalLine;
import org.python.pydev.parser.PyTokenizer.Tok;
import org.python.pydev.shared_core.code_completion.ICompletionProposalHandle;

public class TddQuickFixes {

    private static final int PRIORITY_CREATE = 0;

    /**
     * For the name at the marker: "self.name" gives a method in the class holding it; a plain name
     * gives a class and (unless an attribute is read from it) a function before the current
     * top-level statement; "name.attr" also gives a class and a function attr at the end of module
     * name (a new module next to the editor's file when the project has none so named).
     */
    public static List<ICompletionProposalHandle> getCreateProposals(IPyEdit edit, PySelection ps,
            IMarkerInfoForAnalysis marker) {
        List<ICompletionProposalHandle> ret = new ArrayList<>();
        IDocument doc = ps.getDoc();
        List<Tok> toks = null;
        int i = -1;
        try {
            int line = doc.getLineOfOffset(marker.getOffset());
            int col = marker.getOffset() - doc.getLineOffset(line);
            for (LogicalLine ll : new PyTokenizer(doc.get()).lines) {
                for (int j = 0; j < ll.toks.size(); j++) {
                    Tok t = ll.toks.get(j);
                    if (t.line == line && t.col == col && t.kind == PyTokenizer.NAME) {
                        toks = ll.toks;
                        i = j;
                    }
                }
            }
        } catch (BadLocationException e) {
            return ret;
        }
        if (toks == null) {
            return ret;
        }
        String name = toks.get(i).text;
        ICompletionProposalFactory factory = CompletionProposalFactory.get();
        if (i > 0 && toks.get(i - 1).is(".")) {
            String className = PyCreateMethod.getClassName(doc, marker.getOffset());
            if (i > 1 && toks.get(i - 2).is("self") && className != null) {
                ret.add(factory.createPyCreateClassOrMethodProposal(name, null,
                        "Create " + name + " method at " + className, null, null, PRIORITY_CREATE, edit,
                        AbstractPyCreateAction.LOCATION_STRATEGY_END, getParametersAfterCall(toks, i + 1),
                        new PyCreateMethod(), ps));
            }
            return ret;
        }
        List<String> params = getParametersAfterCall(toks, i + 1);
        ret.add(factory.createPyCreateClassOrMethodProposal(name, null, "Create " + name + " class", null, null,
                PRIORITY_CREATE, edit, AbstractPyCreateAction.LOCATION_STRATEGY_BEFORE_CURRENT, params,
                new PyCreateClass(null), ps));
        boolean attribute = i + 2 < toks.size() && toks.get(i + 1).is(".")
                && toks.get(i + 2).kind == PyTokenizer.NAME;
        if (!attribute) {
            ret.add(factory.createPyCreateClassOrMethodProposal(name, null, "Create " + name + " function", null,
                    null, PRIORITY_CREATE, edit, AbstractPyCreateAction.LOCATION_STRATEGY_BEFORE_CURRENT, params,
                    new PyCreateFunction(null), ps));
            return ret;
        }
        // The name used as a module.
        String attr = toks.get(i + 2).text;
        List<String> attrParams = getParametersAfterCall(toks, i + 3);
        File module = findModule(edit, name);
        File target = module != null ? module : new File(edit.getEditorFile().getParentFile(), name + ".py");
        for (AbstractPyCreateAction action : List.of(new PyCreateClass(target), new PyCreateFunction(target))) {
            String display = "Create " + attr + (action instanceof PyCreateClass ? " class" : " function") + " at "
                    + (module != null ? "" : "new module ") + target.getName();
            ret.add(module != null
                    ? factory.createPyCreateClassOrMethodInModuleProposal(attr, null, display, null, null,
                            PRIORITY_CREATE, edit, target, attrParams, action, ps,
                            AbstractPyCreateAction.LOCATION_STRATEGY_END)
                    : factory.createPyCreateClassOrMethodInNewModuleProposal(attr, null, display, null, null,
                            PRIORITY_CREATE, edit, target, attrParams, action, ps));
        }
        return ret;
    }

    /**
     * The file of the project's module with that dotted name, or null.
     */
    private static File findModule(IPyEdit edit, String moduleName) {
        try {
            IPythonNature nature = edit.getPythonNature();
            ICodeCompletionASTManager astManager = nature == null ? null : nature.getAstManager();
            if (astManager != null && astManager.getModulesManager() != null) {
                for (ModulesKey key : astManager.getModulesManager().getAllDirectModulesStartingWith(moduleName)
                        .keySet()) {
                    if (key.name.equals(moduleName) && key.file != null && key.file.isFile()) {
                        return key.file;
                    }
                }
            }
        } catch (MisconfigurationException e) {
            // No project: no module to find.
        }
        return null;
    }

    /**
     * The parameter names for the arguments of the call starting at toks[open] (null when there is
     * no call there): a keyword's name, a plain name, *name/**name, else argN (N its position).
     */
    static List<String> getParametersAfterCall(List<Tok> toks, int open) {
        if (open >= toks.size() || !toks.get(open).is("(")) {
            return null;
        }
        int depth = toks.get(open).depth + 1;
        List<String> ret = new ArrayList<>();
        List<Tok> arg = new ArrayList<>();
        for (int i = open + 1; i < toks.size() && toks.get(i).depth >= depth; i++) {
            Tok t = toks.get(i);
            if (t.depth == depth && t.is(",")) {
                addParameter(ret, arg);
                arg.clear();
            } else {
                arg.add(t);
            }
        }
        addParameter(ret, arg);
        return ret;
    }

    private static void addParameter(List<String> ret, List<Tok> arg) {
        if (arg.isEmpty()) {
            return;
        }
        Tok first = arg.get(0);
        String p = "arg" + (ret.size() + 1);
        if (first.kind == PyTokenizer.NAME && (arg.size() == 1 || arg.get(1).is("="))
                && !List.of("None", "True", "False").contains(first.text)) {
            p = first.text;
        } else if ((first.is("*") || first.is("**")) && arg.size() == 2 && arg.get(1).kind == PyTokenizer.NAME) {
            p = first.text + arg.get(1).text;
        }
        ret.add(ret.contains(p) ? p + (ret.size() + 1) : p);
    }
}

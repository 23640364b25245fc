// Stand-in for the code model's definition and reference search, by name: the name at an offset is
// looked up in the scopes of its module (the def it is in, the defs around it, then the module),
// an imported name in the tokens of the module it comes from, and its uses in the project's modules.
package org.python.pydev.ast.refactoring;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.python.pydev.ast.item_pointer.ItemPointer;
import org.python.pydev.core.ICodeCompletionASTManager;
import org.python.pydev.core.IInfo;
import org.python.pydev.core.IModulesManager;
import org.python.pydev.core.IPyEdit;
import org.python.pydev.core.IPythonNature;
import org.python.pydev.core.ModulesKey;
import org.python.pydev.core.log.Log;
import org.python.pydev.parser.PyTokenizer;
import org.python.pydev.parser.PyTokenizer.LogicalLine;
import org.python.pydev.parser.PyTokenizer.Tok;
import org.python.pydev.shared_core.io.FileUtils;
import org.python.pydev.shared_core.structure.Tuple;

import com.python.pydev.analysis.AnalysisPlugin;
import com.python.pydev.analysis.additionalinfo.AbstractAdditionalTokensInfo;
import com.python.pydev.analysis.additionalinfo.AdditionalProjectInterpreterInfo;

public class PyRefactoringFindDefinition {

    /**
     * A class or def: its lines (0-based, body included) and the block it is in.
     */
    private static final class Block {
        final int line;
        final int indent;
        final boolean isClass;
        final Block parent;
        int end;

        Block(int line, int indent, boolean isClass, Block parent) {
            this.line = line;
            this.indent = indent;
            this.isClass = isClass;
            this.parent = parent;
            this.end = line;
        }
    }

    /**
     * A name bound in a module: in the scope of a block (null: the module); an imported name also
     * has the module it comes from (from M import name: M and name; import a.b: "a"; import a.b as
     * c: "a.b").
     */
    private static final class Def {
        final Tok tok;
        final Block scope;
        final String module;
        final String importedName;

        Def(Tok tok, Block scope, String module, String importedName) {
            this.tok = tok;
            this.scope = scope;
            this.module = module;
            this.importedName = importedName;
        }
    }

    /**
     * The names a module binds, the scope of each of its tokens and its star imports.
     */
    private static final class ModuleInfo {
        final List<Tok> toks = new ArrayList<>();
        final List<Block> scopes = new ArrayList<>();
        final List<Def> defs = new ArrayList<>();
        final List<String> starImports = new ArrayList<>();

        ModuleInfo(String contents, String moduleName, boolean isPackage) {
            List<Block> open = new ArrayList<>();
            for (LogicalLine ll : new PyTokenizer(contents).lines) {
                while (!open.isEmpty() && open.get(open.size() - 1).indent >= ll.indent) {
                    open.remove(open.size() - 1);
                }
                Block owner = open.isEmpty() ? null : open.get(open.size() - 1);
                for (Block b : open) {
                    b.end = ll.lastLine;
                }
                List<Tok> t = ll.toks;
                int i = t.get(0).is("async") && t.size() > 1 ? 1 : 0;
                Block own = null;
                if (i + 1 < t.size() && (t.get(i).is("def") || t.get(i).is("class"))
                        && t.get(i + 1).kind == PyTokenizer.NAME) {
                    own = new Block(ll.first().line, ll.indent, t.get(i).is("class"), owner);
                    own.end = ll.lastLine;
                    open.add(own);
                    defs.add(new Def(t.get(i + 1), owner, null, null));
                }
                for (int j = 0; j < t.size(); j++) {
                    toks.add(t.get(j));
                    scopes.add(own != null && !own.isClass && t.get(j).depth > 0 ? own : owner);
                }
                if (own != null) {
                    // Parameters belong to the def.
                    for (int j = i + 2; j < t.size() && !own.isClass; j++) {
                        Tok prev = t.get(j - 1);
                        if (t.get(j).kind == PyTokenizer.NAME && t.get(j).depth == 1
                                && (prev.is("(") || prev.is(",") || prev.is("*") || prev.is("**"))) {
                            defs.add(new Def(t.get(j), own, null, null));
                        }
                    }
                } else if (t.get(0).is("import")) {
                    for (int j = 1; j < t.size(); j++) {
                        StringBuilder dotted = new StringBuilder();
                        Tok first = t.get(j);
                        for (; j < t.size() && !t.get(j).is(",") && !t.get(j).is("as"); j++) {
                            dotted.append(t.get(j).text);
                        }
                        if (j + 1 < t.size() && t.get(j).is("as")) {
                            defs.add(new Def(t.get(++j), owner, dotted.toString(), null));
                            j++;
                        } else if (first.kind == PyTokenizer.NAME) {
                            defs.add(new Def(first, owner, first.text, null));
                        }
                    }
                } else if (t.get(0).is("from")) {
                    int j = 1;
                    StringBuilder m = new StringBuilder();
                    for (; j < t.size() && !t.get(j).is("import"); j++) {
                        m.append(t.get(j).text);
                    }
                    String module = absolute(m.toString(), moduleName, isPackage);
                    for (j++; j < t.size(); j++) {
                        Tok name = t.get(j);
                        if (name.is("*")) {
                            starImports.add(module);
                        } else if (name.kind == PyTokenizer.NAME) {
                            boolean as = j + 2 < t.size() && t.get(j + 1).is("as");
                            defs.add(new Def(as ? t.get(j + 2) : name, owner, module, name.text));
                            j += as ? 2 : 0;
                        }
                    }
                } else {
                    addAssigned(t, i, owner);
                }
            }
        }

        /**
         * Targets of an assignment (a = / a: int = / a, b = ...), of a for and after as.
         */
        private void addAssigned(List<Tok> t, int i, Block owner) {
            int eq = -1;
            for (int j = 0; j < t.size() && eq < 0; j++) {
                if (t.get(j).depth == 0 && (t.get(j).is("=") || (j == 1 && t.get(j).is(":")))) {
                    eq = j;
                }
            }
            boolean names = eq > 0;
            for (int j = 0; j < eq; j++) {
                names &= t.get(j).kind == PyTokenizer.NAME || t.get(j).is(",");
            }
            int from = t.get(i).is("for") ? i + 1 : 0;
            int to = names ? eq : from == 0 ? 0 : t.size();
            for (int j = from; j < to && !t.get(j).is("in"); j++) {
                if (t.get(j).kind == PyTokenizer.NAME) {
                    defs.add(new Def(t.get(j), owner, null, null));
                }
            }
            for (int j = 1; j + 1 < t.size(); j++) {
                if (t.get(j).is("as") && t.get(j + 1).kind == PyTokenizer.NAME) {
                    defs.add(new Def(t.get(j + 1), owner, null, null));
                }
            }
        }

        int indexAt(int line, int col) {
            for (int i = 0; i < toks.size(); i++) {
                Tok t = toks.get(i);
                if (t.kind == PyTokenizer.NAME && t.line == line && t.col <= col && col <= t.col + t.text.length()) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * The definitions of the name seen from the scope: the scope's own, then those of the defs
         * around it, then the module's (a class body is seen only from itself).
         */
        List<Def> lookup(String name, Block scope) {
            for (Block s = scope;; s = s.parent) {
                if (s == null || !s.isClass || s == scope) {
                    List<Def> ret = new ArrayList<>();
                    for (Def d : defs) {
                        if (d.scope == s && d.tok.text.equals(name)) {
                            ret.add(d);
                        }
                    }
                    if (!ret.isEmpty() || s == null) {
                        return ret;
                    }
                }
            }
        }
    }

    /**
     * The absolute name of the module of an import (from .m / from .. import: relative to the
     * package of the importing module).
     */
    private static String absolute(String module, String moduleName, boolean isPackage) {
        int level = 0;
        while (level < module.length() && module.charAt(level) == '.') {
            level++;
        }
        if (level == 0 || moduleName == null) {
            return module.substring(level);
        }
        String base = moduleName;
        for (int k = isPackage ? 1 : 0; k < level; k++) {
            base = base.contains(".") ? base.substring(0, base.lastIndexOf('.')) : "";
        }
        String rest = module.substring(level);
        return base.isEmpty() ? rest : rest.isEmpty() ? base : base + "." + rest;
    }

    private static ModuleInfo moduleInfo(IPyEdit edit, IPythonNature nature) {
        File file = edit.getEditorFile();
        String moduleName = nature == null || file == null ? null : nature.resolveModule(file);
        return new ModuleInfo(edit.getDocument().get(), moduleName,
                file != null && file.getName().startsWith("__init__."));
    }

    private static IPythonNature nature(IPyEdit edit) {
        try {
            return edit.getPythonNature();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Where the name at the offset is defined: its def/class/assignment/parameter/import in the
     * scopes of the module; for an imported name (or module.name) the class/def/assignment in the
     * module it comes from, or that module's file. Empty when the name is not defined.
     */
    public static List<ItemPointer> findDefinition(IPyEdit edit, int offset) {
        List<ItemPointer> ret = new ArrayList<>();
        try {
            IDocument doc = edit.getDocument();
            int line = doc.getLineOfOffset(offset);
            IPythonNature nature = nature(edit);
            ModuleInfo info = moduleInfo(edit, nature);
            int i = info.indexAt(line, offset - doc.getLineOffset(line));
            if (i < 0) {
                return ret;
            }
            String name = info.toks.get(i).text;
            Block scope = info.scopes.get(i);
            File file = edit.getEditorFile();
            if (i >= 2 && info.toks.get(i - 1).is(".") && info.toks.get(i - 1).line == info.toks.get(i).line) {
                // An attribute: module.name through an import, else self.name (any class's name).
                int q = qualifierStart(info.toks, i);
                String rest = "";
                for (int k = q + 2; k < i; k += 2) {
                    rest += "." + info.toks.get(k).text;
                }
                for (Def d : info.lookup(info.toks.get(q).text, info.scopes.get(q))) {
                    if (d.module != null) {
                        String module = (d.importedName == null ? d.module : d.module + "." + d.importedName) + rest;
                        addFromModule(ret, nature, module, name);
                        return ret;
                    }
                }
                for (Def d : info.defs) {
                    if (d.scope != null && d.scope.isClass && d.tok.text.equals(name)) {
                        ret.add(pointer(file, d.tok));
                    }
                }
                return ret;
            }
            List<Def> defs = info.lookup(name, scope);
            if (defs.isEmpty()) {
                for (String module : info.starImports) {
                    addFromModule(ret, nature, module, name);
                }
            }
            for (Def d : defs) {
                int size = ret.size();
                if (d.importedName != null) {
                    addFromModule(ret, nature, d.module, d.importedName);
                } else if (d.module != null) {
                    addModuleFile(ret, nature, d.module);
                }
                if (ret.size() == size) {
                    ret.add(pointer(file, d.tok));
                }
            }
        } catch (BadLocationException | RuntimeException e) {
            Log.log(e);
        }
        return ret;
    }

    /**
     * The top-level class/def/assignment named name in the module (project or interpreter tokens),
     * else the module module.name.
     */
    private static void addFromModule(List<ItemPointer> ret, IPythonNature nature, String module, String name) {
        if (nature == null) {
            return;
        }
        int size = ret.size();
        for (boolean system : new boolean[] { false, true }) {
            try {
                List<Tuple<AbstractAdditionalTokensInfo, IPythonNature>> infos = AdditionalProjectInterpreterInfo
                        .getAdditionalInfoAndNature(nature, system, false);
                for (IInfo token : infos.get(infos.size() - 1).o1.getAllTokens()) {
                    if (token.getPath() == null && token.getName().equals(name)
                            && module.equals(token.getDeclaringModuleName())) {
                        AnalysisPlugin.getDefinitionFromIInfo(ret, nature.getAstManager(), nature, token, null,
                                true, false);
                    }
                }
            } catch (Exception e) {
                // The interpreter is not configured: the project's tokens only.
            }
            if (ret.size() > size) {
                return;
            }
        }
        if (ret.size() == size) {
            addModuleFile(ret, nature, module + "." + name);
        }
    }

    /**
     * The file of the module (project's modules first, then the interpreter's).
     */
    private static void addModuleFile(List<ItemPointer> ret, IPythonNature nature, String module) {
        ModulesKey key = findModuleKey(getModulesManagers(nature), module);
        if (key != null) {
            ret.add(new ItemPointer(key.file, new ItemPointer.Location(0, 0), new ItemPointer.Location(0, 0)));
        }
    }

    /**
     * The key of the module in the first of the managers that has it with a file, or null.
     */
    public static ModulesKey findModuleKey(List<IModulesManager> managers, String module) {
        for (IModulesManager manager : managers) {
            ModulesKey key = manager.getAllDirectModulesStartingWith(module).get(new ModulesKey(module, null));
            if (key != null && key.file != null) {
                return key;
            }
        }
        return null;
    }

    /**
     * The project's modules manager, then the interpreter's.
     */
    public static List<IModulesManager> getModulesManagers(IPythonNature nature) {
        List<IModulesManager> managers = new ArrayList<>();
        ICodeCompletionASTManager astManager = nature == null ? null : nature.getAstManager();
        if (astManager != null) {
            managers.add(astManager.getModulesManager());
        }
        try {
            managers.add(nature.getProjectInterpreter().getModulesManager());
        } catch (Exception e) {
            // Not configured (or no nature): the project's modules only.
        }
        return managers;
    }

    /**
     * The uses of the name at the offset: inside its def when it is defined there, else in the
     * module and in the project's other modules (as a name, or as an attribute of an imported name,
     * self or cls).
     */
    public static List<ItemPointer> findReferences(IPyEdit edit, int offset) {
        List<ItemPointer> ret = new ArrayList<>();
        try {
            IDocument doc = edit.getDocument();
            int line = doc.getLineOfOffset(offset);
            IPythonNature nature = nature(edit);
            ModuleInfo info = moduleInfo(edit, nature);
            int i = info.indexAt(line, offset - doc.getLineOffset(line));
            if (i < 0) {
                return ret;
            }
            String name = info.toks.get(i).text;
            File file = edit.getEditorFile();
            boolean attribute = i > 0 && info.toks.get(i - 1).is(".");
            List<Def> defs = attribute ? new ArrayList<>() : info.lookup(name, info.scopes.get(i));
            Block local = defs.isEmpty() || defs.get(0).scope == null || defs.get(0).scope.isClass ? null
                    : defs.get(0).scope;
            addReferences(ret, file, info, name, local);
            ICodeCompletionASTManager astManager = nature == null || local != null ? null : nature.getAstManager();
            if (astManager != null && astManager.getModulesManager() != null) {
                for (ModulesKey key : astManager.getModulesManager().getAllDirectModulesStartingWith("").values()) {
                    if (key.file != null && key.file.getName().endsWith(".py")
                            && (file == null || !key.file.getAbsoluteFile().equals(file.getAbsoluteFile()))) {
                        addReferences(ret, key.file, new ModuleInfo(FileUtils.getFileContents(key.file), key.name,
                                key.file.getName().startsWith("__init__.")), name, null);
                    }
                }
            }
        } catch (BadLocationException | RuntimeException e) {
            Log.log(e);
        }
        return ret;
    }

    private static void addReferences(List<ItemPointer> ret, File file, ModuleInfo info, String name, Block local) {
        Set<String> qualifiers = new HashSet<>(List.of("self", "cls"));
        for (Def d : info.defs) {
            if (d.module != null) {
                qualifiers.add(d.tok.text);
            }
        }
        for (int i = 0; i < info.toks.size(); i++) {
            Tok t = info.toks.get(i);
            if (t.kind != PyTokenizer.NAME || !t.text.equals(name)
                    || (local != null && (t.line < local.line || t.line > local.end))) {
                continue;
            }
            int q = i < 2 ? 0 : qualifierStart(info.toks, i);
            if (i == 0 || !info.toks.get(i - 1).is(".")
                    || (i >= 2 && qualifiers.contains(info.toks.get(q).text)
                            && (q == 0 || !info.toks.get(q - 1).is(".")))) {
                ret.add(pointer(file, t));
            }
        }
    }

    /**
     * The first name of the dotted name that ends with the attribute at i (a in a.b.name).
     */
    private static int qualifierStart(List<Tok> toks, int i) {
        int q = i - 2;
        while (q >= 2 && toks.get(q - 1).is(".") && toks.get(q - 2).kind == PyTokenizer.NAME) {
            q -= 2;
        }
        return q;
    }

    private static ItemPointer pointer(File file, Tok t) {
        return new ItemPointer(file, new ItemPointer.Location(t.line, t.col),
                new ItemPointer.Location(t.line, t.col + t.text.length()));
    }
}

// Stand-in for the code model's definition and reference search: by the name at an offset, in the
// module and in the project's modules.
package org.python.pydev.ast.refactoring;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.IDocument;
import org.python.pydev.ast.item_pointer.ItemPointer;
import org.python.pydev.core.ICodeCompletionASTManager;
import org.python.pydev.core.IInfo;
import org.python.pydev.core.IPyEdit;
import org.python.pydev.core.IPythonNature;
import org.python.pydev.core.ModulesKey;
import org.python.pydev.core.log.Log;
import org.python.pydev.parser.PyTokenizer;
import org.python.pydev.parser.PyTokenizer.LogicalLine;
import org.python.pydev.parser.PyTokenizer.Tok;
import org.python.pydev.shared_core.io.FileUtils;

import com.python.pydev.analysis.additionalinfo.AdditionalProjectInterpreterInfo;
import com.python.pydev.analysis.additionalinfo.TokenInfo;

public class PyRefactoringFindDefinition {

    /**
     * Where the name at the offset is defined: its class/def/assignment/import in the module, else
     * the top-level class/def/assignment of that name in the project's modules.
     */
    public static List<ItemPointer> findDefinition(IPyEdit edit, int offset) {
        List<ItemPointer> ret = new ArrayList<>();
        IDocument doc = edit.getDocument();
        String name = nameAt(doc.get(), offset);
        if (name == null) {
            return ret;
        }
        File file = edit.getEditorFile();
        List<ItemPointer> imports = new ArrayList<>();
        String fromModule = null;
        for (LogicalLine ll : new PyTokenizer(doc.get()).lines) {
            List<Tok> toks = ll.toks;
            for (int i = 0; i < toks.size(); i++) {
                Tok t = toks.get(i);
                Tok prev = i > 0 ? toks.get(i - 1) : null;
                Tok next = i + 1 < toks.size() ? toks.get(i + 1) : null;
                if (t.kind != PyTokenizer.NAME || !t.text.equals(name)) {
                    continue;
                }
                boolean isImport = (toks.get(0).is("import") || toks.get(0).is("from")) && prev != null
                        && (prev.is("import") || prev.is(",") || prev.is("as")) && (next == null || !next.is("as"));
                if (isImport) {
                    imports.add(pointer(file, t));
                    if (toks.get(0).is("from") && !prev.is("as")) {
                        StringBuilder module = new StringBuilder();
                        for (int j = 1; j < toks.size() && !toks.get(j).is("import"); j++) {
                            module.append(toks.get(j).text);
                        }
                        fromModule = module.toString();
                    }
                } else if ((prev != null && (prev.is("def") || prev.is("class") || prev.is("as")))
                        || (i == 0 && next != null && (next.is("=") || next.is(":") || next.is(",")))) {
                    ret.add(pointer(file, t));
                }
            }
        }
        if (!ret.isEmpty() || (!imports.isEmpty() && fromModule == null)) {
            ret.addAll(imports);
            return ret;
        }
        // Not defined in the module (or imported with from): the project's top-level tokens.
        try {
            IPythonNature nature = edit.getPythonNature();
            if (nature != null) {
                for (IInfo info : new AdditionalProjectInterpreterInfo(nature).getAllTokens()) {
                    if (info.getName().equals(name) && info.getPath() == null && info instanceof TokenInfo
                            && (fromModule == null || fromModule.equals(info.getDeclaringModuleName()))) {
                        TokenInfo tokenInfo = (TokenInfo) info;
                        ret.add(new ItemPointer(tokenInfo.file,
                                new ItemPointer.Location(tokenInfo.line, tokenInfo.column),
                                new ItemPointer.Location(tokenInfo.line, tokenInfo.column + name.length())));
                    }
                }
            }
        } catch (Exception e) {
            Log.log(e);
        }
        if (ret.isEmpty()) {
            ret.addAll(imports);
        }
        return ret;
    }

    /**
     * The places where the name at the offset appears as a name (not as an attribute) in the module
     * and in the project's other modules.
     */
    public static List<ItemPointer> findReferences(IPyEdit edit, int offset) {
        List<ItemPointer> ret = new ArrayList<>();
        IDocument doc = edit.getDocument();
        String name = nameAt(doc.get(), offset);
        if (name == null) {
            return ret;
        }
        File file = edit.getEditorFile();
        addReferences(ret, file, doc.get(), name);
        try {
            IPythonNature nature = edit.getPythonNature();
            ICodeCompletionASTManager astManager = nature == null ? null : nature.getAstManager();
            if (astManager != null && astManager.getModulesManager() != null) {
                for (ModulesKey key : astManager.getModulesManager().getAllDirectModulesStartingWith("").values()) {
                    if (key.file != null && key.file.getName().endsWith(".py")
                            && (file == null || !key.file.getAbsoluteFile().equals(file.getAbsoluteFile()))) {
                        addReferences(ret, key.file, FileUtils.getFileContents(key.file), name);
                    }
                }
            }
        } catch (Exception e) {
            Log.log(e);
        }
        return ret;
    }

    private static void addReferences(List<ItemPointer> ret, File file, String contents, String name) {
        for (LogicalLine ll : new PyTokenizer(contents).lines) {
            for (int i = 0; i < ll.toks.size(); i++) {
                Tok t = ll.toks.get(i);
                if (t.kind == PyTokenizer.NAME && t.text.equals(name) && (i == 0 || !ll.toks.get(i - 1).is("."))) {
                    ret.add(pointer(file, t));
                }
            }
        }
    }

    private static ItemPointer pointer(File file, Tok t) {
        return new ItemPointer(file, new ItemPointer.Location(t.line, t.col),
                new ItemPointer.Location(t.line, t.col + t.text.length()));
    }

    /**
     * The identifier the offset is in or just after, or null.
     */
    private static String nameAt(String text, int offset) {
        int start = Math.min(Math.max(offset, 0), text.length());
        int end = start;
        while (start > 0 && isIdPart(text.charAt(start - 1))) {
            start--;
        }
        while (end < text.length() && isIdPart(text.charAt(end))) {
            end++;
        }
        if (start == end || Character.isDigit(text.charAt(start))) {
            return null;
        }
        return text.substring(start, end);
    }

    private static boolean isIdPart(char c) {
        return c == '_' || Character.isLetterOrDigit(c);
    }
}

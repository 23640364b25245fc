// Stand-in for the code model's index of global tokens: the classes, defs and module-level names of
// the modules of a modules manager (each file parsed once per change of its time stamp).
package com.python.pydev.analysis.additionalinfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.python.pydev.core.IInfo;
import org.python.pydev.core.IModulesManager;
import org.python.pydev.core.ModulesKey;
import org.python.pydev.parser.PyParser;
import org.python.pydev.parser.PyTokenizer;
import org.python.pydev.parser.PyTokenizer.LogicalLine;
import org.python.pydev.parser.PyTokenizer.Tok;
import org.python.pydev.parser.jython.ast.ClassDef;
import org.python.pydev.parser.jython.ast.NameTok;
import org.python.pydev.parser.jython.ast.stmtType;
import org.python.pydev.parser.visitors.NodeUtils;
import org.python.pydev.shared_core.io.FileUtils;

public abstract class AbstractAdditionalTokensInfo {

    private static final class FileTokens {
        final long stamp;
        final List<IInfo> tokens;

        FileTokens(long stamp, List<IInfo> tokens) {
            this.stamp = stamp;
            this.tokens = tokens;
        }
    }

    private static final Map<File, FileTokens> CACHE = new ConcurrentHashMap<>();

    /**
     * The modules indexed (null when there are none yet).
     */
    protected abstract IModulesManager getModulesManager();

    public Collection<IInfo> getAllTokens() {
        List<IInfo> ret = new ArrayList<>();
        IModulesManager modulesManager = getModulesManager();
        if (modulesManager == null) {
            return ret;
        }
        for (ModulesKey key : modulesManager.getAllDirectModulesStartingWith("").values()) {
            if (key.file != null && key.file.getName().endsWith(".py")) {
                ret.addAll(getTokens(key.name, key.file));
            }
        }
        return ret;
    }

    private static List<IInfo> getTokens(String moduleName, File file) {
        long stamp = file.lastModified() ^ (file.length() << 20);
        FileTokens cached = CACHE.get(file);
        if (cached != null && cached.stamp == stamp) {
            return cached.tokens;
        }
        List<IInfo> tokens = new ArrayList<>();
        try {
            String contents = FileUtils.getFileContents(file);
            collect(PyParser.parse(contents).ast.body, moduleName, null, file, tokens);
            // Module-level assignments (NAME = ...).
            for (LogicalLine ll : new PyTokenizer(contents).lines) {
                if (ll.indent == 0 && ll.toks.size() > 1 && ll.first().kind == PyTokenizer.NAME
                        && ll.toks.get(1).is("=")) {
                    Tok t = ll.first();
                    tokens.add(new TokenInfo(t.text, moduleName, null, TokenInfo.TYPE_ATTRIBUTE, file, t.line,
                            t.col));
                }
            }
        } catch (RuntimeException e) {
            // An unreadable file has no tokens.
        }
        CACHE.put(file, new FileTokens(stamp, tokens));
        return tokens;
    }

    private static void collect(stmtType[] body, String moduleName, String path, File file, List<IInfo> tokens) {
        for (stmtType node : body) {
            String name = NodeUtils.getFullRepresentationString(node);
            NameTok nameTok = (NameTok) (node instanceof ClassDef ? ((ClassDef) node).name
                    : ((org.python.pydev.parser.jython.ast.FunctionDef) node).name);
            tokens.add(new TokenInfo(name, moduleName, path,
                    node instanceof ClassDef ? TokenInfo.TYPE_CLASS : TokenInfo.TYPE_METHOD, file,
                    nameTok.beginLine - 1, nameTok.beginColumn - 1));
            if (node instanceof ClassDef) {
                collect(node.body, moduleName, path == null ? name : path + "." + name, file, tokens);
            }
        }
    }
}

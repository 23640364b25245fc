// Stand-in for the code model's index of global tokens: the classes, defs (with the classes they are
// in as path) and module-level names of the modules of a modules manager (each file read again when
// its time stamp or size changes, or while it is less than a second old).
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
import org.python.pydev.parser.PyTokenizer;
import org.python.pydev.parser.PyTokenizer.LogicalLine;
import org.python.pydev.parser.PyTokenizer.Tok;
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
        return computeAllTokens(getModulesManager());
    }

    static List<IInfo> computeAllTokens(IModulesManager modulesManager) {
        List<IInfo> ret = new ArrayList<>();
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
            collect(FileUtils.getFileContents(file), moduleName, file, tokens);
        } catch (RuntimeException e) {
            // An unreadable file has no tokens.
        }
        CACHE.put(file, new FileTokens(System.currentTimeMillis() - file.lastModified() < 1000 ? 0 : stamp, tokens));
        return tokens;
    }

    /**
     * Reads the statements by indentation: a class/def outside any def is a token whose path is the
     * classes it is in; NAME = ... at module level is an attribute.
     */
    private static void collect(String contents, String moduleName, File file, List<IInfo> tokens) {
        List<int[]> indents = new ArrayList<>(); // indent, 1 for a def
        List<String> classes = new ArrayList<>();
        for (LogicalLine ll : new PyTokenizer(contents).lines) {
            while (!indents.isEmpty() && indents.get(indents.size() - 1)[0] >= ll.indent) {
                if (indents.remove(indents.size() - 1)[1] == 0) {
                    classes.remove(classes.size() - 1);
                }
            }
            boolean inDef = indents.stream().anyMatch(i -> i[1] == 1);
            int i = ll.first().is("async") ? 1 : 0;
            if (i + 1 < ll.toks.size() && (ll.toks.get(i).is("def") || ll.toks.get(i).is("class"))
                    && ll.toks.get(i + 1).kind == PyTokenizer.NAME) {
                boolean isClass = ll.toks.get(i).is("class");
                Tok name = ll.toks.get(i + 1);
                if (!inDef) {
                    tokens.add(new TokenInfo(name.text, moduleName, classes.isEmpty() ? null : String.join(".", classes),
                            isClass ? TokenInfo.TYPE_CLASS : TokenInfo.TYPE_METHOD, file, name.line, name.col));
                }
                indents.add(new int[] { ll.indent, isClass ? 0 : 1 });
                if (isClass) {
                    classes.add(name.text);
                }
            } else if (indents.isEmpty() && ll.indent == 0 && ll.toks.size() > 1
                    && ll.first().kind == PyTokenizer.NAME && ll.toks.get(1).is("=")) {
                Tok t = ll.first();
                tokens.add(new TokenInfo(t.text, moduleName, null, TokenInfo.TYPE_ATTRIBUTE, file, t.line, t.col));
            }
        }
    }
}

// Stand-in for the code model's token index of an interpreter (its modules, through the interpreter
// info's modules manager). The interpreter's libraries are large, so the index is built, and read
// again at most every 30 seconds, by a background thread; until the first build ends it has no tokens.
package com.python.pydev.analysis.additionalinfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.python.pydev.core.IInfo;
import org.python.pydev.core.IInterpreterInfo;
import org.python.pydev.core.IInterpreterManager;
import org.python.pydev.core.IModulesManager;
import org.python.pydev.core.log.Log;

public class AdditionalSystemInterpreterInfo extends AbstractAdditionalTokensInfo {

    private static final long REFRESH_MILLIS = 30000;

    private static final class Index {
        volatile List<IInfo> tokens = new ArrayList<>();
        volatile long builtAt;
        boolean building;
    }

    private static final Map<IModulesManager, Index> INDEXES = new WeakHashMap<>();

    private final IInterpreterManager manager;
    private final IInterpreterInfo info;

    public AdditionalSystemInterpreterInfo(IInterpreterManager manager, IInterpreterInfo info) {
        this.manager = manager;
        this.info = info;
    }

    public IInterpreterManager getManager() {
        return manager;
    }

    @Override
    protected IModulesManager getModulesManager() {
        return info == null ? null : info.getModulesManager();
    }

    @Override
    public Collection<IInfo> getAllTokens() {
        IModulesManager modulesManager = getModulesManager();
        if (modulesManager == null) {
            return new ArrayList<>();
        }
        Index index;
        synchronized (INDEXES) {
            index = INDEXES.computeIfAbsent(modulesManager, m -> new Index());
            if (!index.building && System.currentTimeMillis() - index.builtAt > REFRESH_MILLIS) {
                index.building = true;
                Index building = index;
                Thread thread = new Thread(() -> build(modulesManager, building), "Interpreter tokens index");
                thread.setDaemon(true);
                thread.start();
            }
        }
        // PyDev's own getAllTokens reads an index it already holds, but this stub returns an empty
        // list until the first background build it starts ends, and after that a list that can be
        // up to 30 seconds old.
        return index.tokens;
    }

    private static void build(IModulesManager modulesManager, Index index) {
        try {
            index.tokens = computeAllTokens(modulesManager);
        } catch (RuntimeException e) {
            Log.log(e);
        } finally {
            synchronized (INDEXES) {
                index.builtAt = System.currentTimeMillis();
                index.building = false;
            }
        }
    }
}

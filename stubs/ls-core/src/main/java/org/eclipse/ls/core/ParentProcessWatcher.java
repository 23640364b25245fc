// Stand-in for org.eclipse.ls.core's parent-process watcher: ends the application once the process
// that started the server (its id given at initialize) is gone.
package org.eclipse.ls.core;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.eclipse.lsp4j.jsonrpc.MessageConsumer;

public class ParentProcessWatcher implements Function<MessageConsumer, MessageConsumer> {

    private final AbstractLanguageServerApplication application;

    public ParentProcessWatcher(AbstractLanguageServerApplication application) {
        this.application = application;
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ParentProcessWatcher");
            t.setDaemon(true);
            return t;
        });
        executor.scheduleWithFixedDelay(this::check, 5, 5, TimeUnit.SECONDS);
    }

    private void check() {
        long pid = application.getParentProcessId();
        if (pid > 0 && !ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false)) {
            LSPLog.logInfo("Parent process " + pid + " is gone: exiting.");
            application.exit();
        }
    }

    @Override
    public MessageConsumer apply(MessageConsumer consumer) {
        return consumer;
    }
}

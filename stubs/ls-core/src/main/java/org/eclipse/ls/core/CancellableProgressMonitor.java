// Stand-in for org.eclipse.ls.core's progress monitor: canceled when the request is canceled or,
// when a time budget (milliseconds) is given, once it is spent.
package org.eclipse.ls.core;

import java.util.concurrent.CancellationException;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

public class CancellableProgressMonitor extends NullProgressMonitor {

    private final CancelChecker cancelChecker;
    private final long deadline;

    public CancellableProgressMonitor(CancelChecker cancelChecker) {
        this(cancelChecker, -1);
    }

    public CancellableProgressMonitor(CancelChecker cancelChecker, long timeoutMillis) {
        this.cancelChecker = cancelChecker;
        this.deadline = timeoutMillis < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeoutMillis;
    }

    @Override
    public boolean isCanceled() {
        if (super.isCanceled() || System.currentTimeMillis() > deadline) {
            return true;
        }
        try {
            cancelChecker.checkCanceled();
            return false;
        } catch (CancellationException e) {
            return true;
        }
    }
}

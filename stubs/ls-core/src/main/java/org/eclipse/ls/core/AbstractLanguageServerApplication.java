// Stand-in for org.eclipse.ls.core's application base: connects, then blocks until exit() is called.
package org.eclipse.ls.core;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

public abstract class AbstractLanguageServerApplication implements IApplication {

    private final CountDownLatch exited = new CountDownLatch(1);
    private volatile long parentProcessId = -1;

    protected abstract void createAndConnect() throws IOException;

    @Override
    public Object start(IApplicationContext context) throws Exception {
        createAndConnect();
        exited.await();
        return IApplication.EXIT_OK;
    }

    @Override
    public void stop() {
        exit();
    }

    public void exit() {
        exited.countDown();
    }

    public void setParentProcessId(long pid) {
        this.parentProcessId = pid;
    }

    public long getParentProcessId() {
        return parentProcessId;
    }
}

// Stand-in for the code model's core plugin: the state location the server sets and the lookup of
// the scripts this bundle ships under pysrc/.
package org.python.pydev.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class CorePlugin {

    public static final String PLUGIN_ID = "org.python.pydev.stubs";

    /**
     * Set by the server on start: the folder where state may be written.
     */
    public static File pydevStatelocation;

    /**
     * @return the script pysrc/<name> of this bundle as a file on disk.
     */
    public static File getScriptWithinPySrc(String name) throws CoreException {
        String path = "pysrc/" + name;
        try {
            Bundle bundle = FrameworkUtil.getBundle(CorePlugin.class);
            if (bundle != null) {
                URL url = FileLocator.find(bundle, new org.eclipse.core.runtime.Path(path), null);
                if (url != null) {
                    return new File(FileLocator.toFileURL(url).getPath());
                }
            }
            URL url = CorePlugin.class.getClassLoader().getResource(path);
            if (url != null) {
                if ("file".equals(url.getProtocol())) {
                    return new File(url.toURI());
                }
                // Inside a jar: copy it out once, so the caller gets a real file.
                File dir = pydevStatelocation != null ? new File(pydevStatelocation, "pysrc")
                        : Files.createTempDirectory("pysrc").toFile();
                dir.mkdirs();
                File f = new File(dir, name);
                try (InputStream in = url.openStream()) {
                    Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                return f;
            }
        } catch (Exception e) {
            throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, "Unable to get: " + path, e));
        }
        throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, "Unable to find: " + path));
    }
}

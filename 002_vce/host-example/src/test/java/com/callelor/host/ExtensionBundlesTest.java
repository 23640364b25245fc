/*
 * Launches Equinox through HostExample.launch with storage in a fresh temporary folder, gathers
 * the extensions it finds and checks that each one answers from the bundle file that holds it. It
 * asserts exactly nine extensions, then checks each extension by its symbolic name: a
 * "com.callelor.vce." bundle through getInterpreterPath and getVCPCVersion, any other through
 * getLibraryId and getLocation.
 */
package com.callelor.host;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URI;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;

public class ExtensionBundlesTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    /**
     * In a running Equinox, each extension finds its own bundle by the id it holds and answers
     * locations under that bundle's file.
     */
    @Test
    public void eachExtensionAnswersFromItsOwnBundle() throws Exception {
        Framework framework = HostExample.launch(storage.getRoot().toPath());
        try {
            Map<Bundle, Object> extensions = HostExample.extensions(framework);
            assertEquals(9, extensions.size());
            for (Map.Entry<Bundle, Object> entry : extensions.entrySet()) {
                String name = entry.getKey().getSymbolicName();
                // launch installs each bundle as "reference:" plus its file URI, so cutting that
                // prefix leaves the URI of the jar itself; for example "reference:file:/b/x.jar"
                // gives the path /b/x.jar.
                String file = new File(URI.create(entry.getKey().getLocation().substring("reference:".length())))
                        .getAbsolutePath();
                Object extension = entry.getValue();
                if (name.startsWith("com.callelor.vce.")) {
                    assertEquals(file + "/vce/CallelorVoice", HostExample.call(extension, "getInterpreterPath"));
                    // The expected version is the rest of the symbolic name after the prefix; a
                    // bundle named "com.callelor.vce.2.1" must answer "2.1".
                    assertEquals(name.substring("com.callelor.vce.".length()),
                            HostExample.call(extension, "getVCPCVersion"));
                } else {
                    assertEquals(name, HostExample.call(extension, "getLibraryId"));
                    assertEquals(file + "/applib", HostExample.call(extension, "getLocation"));
                }
            }
        } finally {
            // Stopping in finally shuts the framework down even when an assertion fails, waiting
            // up to ten seconds for it to end.
            framework.stop();
            framework.waitForStop(10000);
        }
    }
}

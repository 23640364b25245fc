/*
 * Records when the trial for the current plugin version first started and, unless a valid license
 * is present, either logs that start date to the client or, once more than thirty days have
 * passed, opens a markdown notice and shows a notification. check() gathers up to three marker
 * files whose name is a hash of the version string, takes the earliest timestamp found among them,
 * and writes that timestamp to every marker whose contents were not adopted during the scan. Only
 * after the markers are written does it ask LicManager whether a license is valid.
 */
package org.python.pydev.pydev_lsp.lic;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.ls.core.EnhancedClientConnection;
import org.eclipse.lsp4j.MessageType;
import org.python.pydev.pydev_lsp.PyDevLanguageServerPlugin;
import org.python.pydev.shared_core.io.FileUtils;
import org.python.pydev.shared_core.log.Log;
import org.python.pydev.shared_core.string.StringUtils;

public class CheckRegistered {

    /**
     * Thirty days as a long (the l suffix), since the product 2,592,000,000 is larger than the int
     * maximum.
     */
    private static final long ONE_MONTH_IN_MILLIS = 30l * 24 * 60 * 60 * 1000;

    /**
     * Used to open the notice file and to send notifications and log messages to the client.
     */
    private final EnhancedClientConnection client;

    public CheckRegistered(EnhancedClientConnection client) {
        this.client = client;
    }

    public void check() {

        // Try to store in many locations...
        Set<File> set = new HashSet<>();

        // The marker name depends on the plugin version, so each version keeps its own trial
        // start; MD5 turns the string into the file name.
        String key = "Activation" + PyDevLanguageServerPlugin.getVersion();

        key = StringUtils.md5(key);

        // Each location is tried in its own try block so a failure resolving one directory only
        // drops that candidate; the set merges locations that resolve to the same path.
        try {
            File f = PyDevLanguageServerPlugin.getFile(new Path("/"));
            if (!f.exists()) {
                f.mkdirs();
            }
            f = new File(f, "etc");
            if (!f.exists()) {
                f.mkdirs();
            }
            f = new File(f, key);
            set.add(f);
        } catch (Exception e) {
        }

        try {
            File f = PyDevLanguageServerPlugin.getPyDevVSCodeUserDir();
            // The user directory may be null, in which case this location is skipped.
            if (f != null) {
                f = new File(f, "etc");
                if (!f.exists()) {
                    f.mkdirs();
                }
                f = new File(f, key);
                set.add(f);
            }
        } catch (Exception e) {
        }
        try {
            // Eclipse state location of the plugin, used as a third place for the marker.
            IPath stateLocation = PyDevLanguageServerPlugin.getDefault().getStateLocation();
            File f = stateLocation.toFile();
            if (!f.exists()) {
                f.mkdirs();
            }
            f = new File(f, "etc");
            if (!f.exists()) {
                f.mkdirs();
            }
            f = new File(f, key);
            set.add(f);
        } catch (Exception e) {
        }

        Set<File> writeTo = new HashSet<>();

        // Starts at the current time and drops to the earliest timestamp read. With markers
        // holding 1000 and 500 and now at 2000, actTime ends at 500; if the 1000 marker is read
        // first both are adopted, but if 500 is read first the 1000 marker is rewritten to 500.
        long actTime = System.currentTimeMillis();
        for (File file : set) {
            boolean timeConsidered = false;
            try {
                if (file.exists()) {
                    String contents = FileUtils.getFileContents(file);
                    if (contents != null && contents.length() > 0) {
                        // Non-numeric contents throw NumberFormatException, which is logged and
                        // leaves the marker queued for rewriting.
                        long foundTime = Long.parseLong(contents.trim());
                        if (foundTime <= actTime) { // Use the earliest found
                            actTime = foundTime;
                            timeConsidered = true;
                        }
                    }
                }
            } catch (Exception e) {
                Log.log(e);
            }
            // Missing, empty, unparsable markers, and any holding a time later than the running
            // minimum, get the final earliest time.
            if (!timeConsidered) {
                writeTo.add(file);
            }
        }

        // Write failures are ignored; any marker that was written keeps the trial start for later
        // runs.
        for (File file : writeTo) {
            try {
                FileUtils.writeStrToFile(String.valueOf(actTime), file);
            } catch (Exception e) {
            }
        }

        long initialActivation = actTime;

        // Without a running plugin instance no license check or message happens, though the
        // markers are already written.
        PyDevLanguageServerPlugin plugin = PyDevLanguageServerPlugin.getDefault();
        if (plugin == null) {
            return;
        }
        LicManager licManager = new LicManager();

        // This fills the validity flag read on the next line; its returned error text is not used
        // here.
        licManager.checkLicenseIsValid();
        boolean validated = licManager.getLicenseValid();
        if (!validated) {
            // The trial ends once more than thirty days separate now from the earliest marker
            // time.
            if (System.currentTimeMillis() - initialActivation > ONE_MONTH_IN_MILLIS) {
                String msg2 = "PyDev for VSCode trial finished\n" //
                        + "===============================\n\n" //

                        + "This is a reminder that your trial period finished\n" //
                        + "for this version of `PyDev for VSCode`.\n\n" //

                        + "If you liked it, please support its development by\n" //
                        + "acquiring a license through the `PyDev for VSCode` \n" //
                        + "homepage:\n\n" //
                        + "http://www.ide-plugin.example/vscode\n\n" //

                        + "Thank you,\n\n" //
                        + "Alex\n\n" //
                ;

                try {
                    // The temp file only serves to find the system temp directory; the notice goes
                    // to a fixed name there, so each run overwrites the same file.
                    File tempFile = File.createTempFile("pydev_vscode_trial_finished", ".md");
                    tempFile = new File(tempFile.getParent(), "pydev_vscode_trial_finished.md");
                    FileUtils.writeBytesToFile(msg2.getBytes(StandardCharsets.UTF_8), tempFile);
                    client.openFile(tempFile);
                    client.showNotificationMessage(MessageType.Info, "PyDev for VSCode trial finished");

                } catch (IOException e) {
                    Log.log(e);
                }
            } else {
                // Still inside the trial: only the start date is logged, with no notification.
                client.logMessage(MessageType.Info,
                        "Trial for PyDev for VSCode started: " + new Date(initialActivation));
            }
        }
    }
}

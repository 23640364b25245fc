/*
 * Opens the per-user license file in the client so the user can paste license contents into it.
 * When the file is missing it is first created holding instructions; when it exists, its validity
 * is checked and any problem is shown as an info notification before the file is opened. setClient
 * must have run before execute, because both branches reach the client.
 */
package org.python.pydev.pydev_lsp.commands;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import org.eclipse.ls.core.EnhancedClientConnection;
import org.eclipse.lsp4j.ExecuteCommandParams;
import org.eclipse.lsp4j.MessageType;
import org.python.pydev.pydev_lsp.lic.LicManager;
import org.python.pydev.shared_core.io.FileUtils;

public class EnterLicenseCommand implements ILSPCommand {

    /**
     * Injected through setClient and used by execute; it has to be set before any command runs.
     */
    private EnhancedClientConnection client;

    @Override
    public void setClient(EnhancedClientConnection client) {
        this.client = client;
    }

    @Override
    public CompletableFuture<Object> execute(ExecuteCommandParams params) {
        File userDirLicenseFile = LicManager.getUserDirLicenseFile();
        // The file is written only when absent, so existing license contents are never overwritten
        // here.
        if (!userDirLicenseFile.exists()) {
            // Initialize with a user message!
            FileUtils.writeBytesToFile(
                    ("Please enter license contents in this file and save it.\n" +
                            "\n" +
                            "Afterwards, use the 'PyDev: Validate License' command to check its status.")
                                    .getBytes(StandardCharsets.UTF_8),
                    userDirLicenseFile);
        } else {
            LicManager licManager = new LicManager();
            String invalidMsg = licManager.checkLicenseIsValid();
            // A null message means the license passed the check, so only a problem is reported.
            if (invalidMsg != null) {
                client.showNotificationMessage(MessageType.Info, "Current license status: " + invalidMsg);
            }
        }

        // Reached on both branches, so the editor shows either the fresh instructions or the
        // existing license text.
        client.openFile(userDirLicenseFile);
        return CompletableFuture.completedFuture(new Object());
    }

    @Override
    public String getCommandId() {
        return ILSPCommandConstants.PYDEV_ENTER_LICENSE_INTERNAL;
    }

}

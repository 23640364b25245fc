/*
 * Checks the license with a new LicManager and reports the result to the client as an info
 * notification. A non-null message from checkLicenseIsValid is shown with its newlines replaced by
 * commas. A null message means the license is valid, and the version, name and developer count are
 * then read from the manager's lastStatus. The client must be set through setClient before
 * execute.
 */
package org.python.pydev.pydev_lsp.commands;

import java.util.concurrent.CompletableFuture;

import org.eclipse.ls.core.EnhancedClientConnection;
import org.eclipse.lsp4j.ExecuteCommandParams;
import org.eclipse.lsp4j.MessageType;
import org.python.pydev.pydev_lsp.lic.LicManager;
import org.python.pydev.shared_core.string.StringUtils;

public class ValidateLicenseCommand implements ILSPCommand {

    private EnhancedClientConnection client;

    @Override
    public void setClient(EnhancedClientConnection client) {
        this.client = client;
    }

    @Override
    public CompletableFuture<Object> execute(ExecuteCommandParams params) {
        LicManager licManager = new LicManager();
        String invalidMsg = licManager.checkLicenseIsValid();
        if (invalidMsg != null) {
            this.client.showNotificationMessage(MessageType.Info,
                    "Current license status: " + StringUtils.replaceNewLines(invalidMsg, ", "));

        } else {
            LicManager.LicenseInfo lastStatus = licManager.lastStatus;
            String msg = "PyDev for VSCode " + lastStatus.version + " licensed for: " + lastStatus.name;
            // When lastStatus.devs is not a number, devs stays 1, so the count is appended only
            // for a parsable value above 1; for example "3" adds " devs: 3".
            int devs = 1;
            try {
                devs = Integer.parseInt(lastStatus.devs);
            } catch (NumberFormatException e) {
                // ignore
            }
            if (devs > 1) {
                msg += " devs: " + lastStatus.devs;
            }
            this.client.showNotificationMessage(MessageType.Info, msg);
        }

        // Completes at once; the outcome reaches the user only through the notification.
        return CompletableFuture.completedFuture(new Object());
    }

    @Override
    public String getCommandId() {
        return "pydev.validate.license.internal";
    }

}

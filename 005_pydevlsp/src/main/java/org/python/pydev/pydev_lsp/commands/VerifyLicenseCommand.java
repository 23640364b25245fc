/*
 * Runs the same LicManager check without showing anything and completes at once with its message,
 * which is null when the license is valid.
 */
package org.python.pydev.pydev_lsp.commands;

import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.ExecuteCommandParams;
import org.python.pydev.pydev_lsp.lic.LicManager;

public class VerifyLicenseCommand implements ILSPCommand {

    @Override
    public String getCommandId() {
        return "pydev.verify.license.internal";
    }

    @Override
    public CompletableFuture<Object> execute(ExecuteCommandParams params) {
        LicManager licManager = new LicManager();
        String invalidMsg = licManager.checkLicenseIsValid();
        return CompletableFuture.completedFuture(invalidMsg);
    }

}

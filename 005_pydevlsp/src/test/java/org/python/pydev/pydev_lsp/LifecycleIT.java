/*
 * Starts the server through the harness and checks the initialize handshake and the end of the
 * process. The first test reads the advertised capabilities and then polls the client's log
 * messages for the trial notice. The second sends shutdown, then exit, and expects the server
 * process to end with status 0.
 */
package org.python.pydev.pydev_lsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.lsp4j.InitializeResult;
import org.eclipse.lsp4j.MessageParams;
import org.junit.Test;

/**
 * Initialize answers the capabilities and starts the trial check; shutdown and exit
 * end the process.
 */
public class LifecycleIT {

    @Test
    public void initializeAnswersCapabilitiesAndStartsTrial() throws Exception {
        try (ServerHarness h = new ServerHarness()) {
            InitializeResult result = h.initialize();
            List<String> commands = result.getCapabilities().getExecuteCommandProvider().getCommands();
            // Exactly eleven commands are advertised, so adding or removing one must change this
            // count.
            assertEquals(11, commands.size());
            assertTrue(commands.contains("pydev.edit.quickFixImport"));
            assertTrue(commands.contains("pydev.getPyInterpreterInfo"));
            assertEquals("(", result.getCapabilities().getDocumentOnTypeFormattingProvider()
                    .getFirstTriggerCharacter());
            // The trial notice is logged after initialize answers, so it is polled for; the length
            // check requires some text after the fixed prefix.
            MessageParams trial = ServerHarness.waitFor("trial message", 30000,
                    () -> h.client.logMessages.stream()
                            .filter(m -> m.getMessage().startsWith("Trial for PyDev for VSCode started: "))
                            .findFirst().orElse(null));
            assertTrue(trial.getMessage().length() > "Trial for PyDev for VSCode started: ".length());
        }
    }

    @Test
    public void shutdownThenExitEndsTheProcess() throws Exception {
        try (ServerHarness h = new ServerHarness()) {
            h.initialize();
            h.server.shutdown().get(60, TimeUnit.SECONDS);
            try {
                h.server.exit();
            } catch (Exception e) {
                // The process may already be gone after shutdown.
            }
            // Status 0 is expected when shutdown came before exit.
            assertTrue(h.process.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, h.process.exitValue());
        }
    }
}

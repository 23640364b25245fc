/*
 * Drives a running language server through workspace commands to see how it reports licence
 * status, and calls the licence parser directly to see which layouts it parses before refusing
 * them. Each server test opens a harness, initializes it and sends commands through run, which
 * waits for the answer and turns JSON primitives into plain strings. Messages and opened documents
 * go back to the client asynchronously, so they are polled for in the harness's client lists
 * rather than read at once. The licence file lives under the harness's temporary home; the trial
 * test fills that home before the server starts. One test also runs python3 on the test runner
 * script the server hands out.
 */
package org.python.pydev.pydev_lsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.lsp4j.ExecuteCommandParams;
import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.ShowDocumentParams;
import org.junit.Test;
import org.python.pydev.pydev_lsp.lic.LicManager;

import com.google.gson.JsonElement;

/**
 * The trial check and the licence and runfiles.py commands. No valid licence exists:
 * every check here must refuse.
 */
public class LicenceIT {

    /**
     * Licence info as key: value lines, each ending in a newline; the parsing test renames one key
     * and uppercases the whole block to see how keys are found.
     */
    private static final String INFO = "Username: Some One\nEmail: one@example.org\nType: PyDev VSCode\n"
            + "Version: perpetual\nDevs: 3\nDate: 2024-01-02\n";

    /**
     * Standard base64 of the UTF-8 bytes, on one line with no breaks, unlike the MIME encoder used
     * in the parsing test.
     */
    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A 2048-bit-long signature that was never made by the licence key.
     */
    private static String wrongSignature() {
        // A signature of the right size that decodes cleanly lets parsing get as far as the
        // signature check, which then answers "Signature invalid.".
        byte[] sig = new byte[256];
        Arrays.fill(sig, (byte) 7);
        return Base64.getEncoder().encodeToString(sig);
    }

    /**
     * Only the info is encoded here; the signature must already be base64, and an empty one leaves
     * an empty line after "Signature:".
     */
    private static String infoSignatureLicence(String info, String signature) {
        return "Info:\n" + b64(info) + "\nSignature:\n" + signature + "\n";
    }

    /**
     * Sends the command with no arguments and waits up to 60 seconds; a JSON primitive answer
     * becomes its string, while null, objects and non-JSON answers are returned unchanged.
     */
    private static Object run(ServerHarness h, String command) throws Exception {
        Object o = h.server.getWorkspaceService().executeCommand(new ExecuteCommandParams(command, List.of()))
                .get(60, TimeUnit.SECONDS);
        return o instanceof JsonElement && ((JsonElement) o).isJsonPrimitive() ? ((JsonElement) o).getAsString() : o;
    }

    /**
     * Polls the client's shown messages for up to 30 seconds for one whose text is exactly equal;
     * an older identical message also matches, so the list is cleared before waiting for a
     * repeated status.
     */
    private static MessageParams shown(ServerHarness h, String text) throws InterruptedException {
        return ServerHarness.waitFor(text, 30000, () -> h.client.shownMessages.stream()
                .filter(m -> m.getMessage().equals(text)).findFirst().orElse(null));
    }

    @Test
    public void licenceCommandsReportTheStatusOfTheLicenceFile() throws Exception {
        try (ServerHarness h = new ServerHarness()) {
            h.initialize();
            // The path the server expects under the harness's temporary home; the status texts
            // below embed it through File.toString.
            File licence = new File(h.tmp, "home/.pydev_vscode/pydev_vscode.license");
            String missing = "Could not find license file. Expected to find it at: " + licence + ".";
            // verify gives the status as its answer, while validate only shows it as a message
            // prefixed with "Current license status: ".
            assertEquals(missing, run(h, "pydev.verify.license.internal"));
            run(h, "pydev.validate.license.internal");
            shown(h, "Current license status: " + missing);

            // Enter: writes the instructions and asks the client to open the file.
            run(h, "pydev.enter.license.internal");
            // The first opened document must be the licence file; comparing File objects built
            // from the URI checks that the path is the same.
            ShowDocumentParams doc = ServerHarness.waitFor("licence file opened", 30000,
                    () -> h.client.shownDocuments.isEmpty() ? null : h.client.shownDocuments.get(0));
            assertEquals(licence, new File(URI.create(doc.getUri())));
            assertTrue(Files.readString(licence.toPath()).startsWith("Please enter license contents"));

            // The instructions are no licence.
            assertEquals("License contents invalid", run(h, "pydev.verify.license.internal"));

            // A file in the right layout with a wrong signature moves the status from invalid
            // contents to "Signature invalid.".
            Files.writeString(licence.toPath(), infoSignatureLicence(INFO, wrongSignature()));
            assertEquals("Signature invalid.", run(h, "pydev.verify.license.internal"));
            // With a file already there, enter shows the current status and opens the file again;
            // its contents are kept rather than replaced by the instructions.
            run(h, "pydev.enter.license.internal");
            shown(h, "Current license status: Signature invalid.");
            ServerHarness.waitFor("licence file opened again", 30000,
                    () -> h.client.shownDocuments.size() == 2 ? true : null);
            assertTrue(Files.readString(licence.toPath()).startsWith("Info:"));
            // Clearing drops the identical message shown by enter, so the next wait can only
            // succeed on the one shown by validate.
            h.client.shownMessages.clear();
            run(h, "pydev.validate.license.internal");
            shown(h, "Current license status: Signature invalid.");
        }
    }

    @Test
    public void trialFinishedAfterAMonthWithoutAValidLicence() throws Exception {
        // Thirty-one days back: 31 * 24 * 60 * 60 * 1000 = 2,678,400,000 ms, more than an int
        // holds, so the L keeps the product in long arithmetic.
        long activation = System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000;
        // The callback fills the home folder before the server starts; checked exceptions are
        // rethrown unchecked.
        try (ServerHarness h = new ServerHarness(home -> {
            try {
                File dir = new File(home, ".pydev_vscode/etc");
                dir.mkdirs();
                // md5 of "Activation" + the bundle version 1.0.0.
                Files.writeString(new File(dir, "ddd915ba1592e74c05cb63b93b11fb73").toPath(),
                        String.valueOf(activation));
                // A licence with a wrong signature is present, so the trial ends even though a
                // licence file exists.
                Files.writeString(new File(home, ".pydev_vscode/pydev_vscode.license").toPath(),
                        infoSignatureLicence(INFO, wrongSignature()));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        })) {
            h.initialize();
            shown(h, "PyDev for VSCode trial finished");
            ShowDocumentParams doc = ServerHarness.waitFor("trial page opened", 30000,
                    () -> h.client.shownDocuments.isEmpty() ? null : h.client.shownDocuments.get(0));
            File page = new File(URI.create(doc.getUri()));
            assertEquals("pydev_vscode_trial_finished.md", page.getName());
            assertTrue(Files.readString(page.toPath()).startsWith("PyDev for VSCode trial finished\n"));
            // The log line reporting a started trial must not appear once the trial has run out.
            assertFalse(h.client.logMessages.stream().anyMatch(m -> m.getMessage().startsWith("Trial for")));
        }
    }

    @Test
    public void runfilesPyRunsTheTestsItIsGiven() throws Exception {
        try (ServerHarness h = new ServerHarness()) {
            h.initialize();
            // The answer is the script's path; the cast relies on run turning the JSON string into
            // a String.
            String runfiles = (String) run(h, "pydev.getRunfilesPy");
            assertTrue(runfiles, new File(runfiles).isFile());
            // One passing test and one failing test, so the exit code shows which tests ran.
            Files.writeString(new File(h.root, "test_small.py").toPath(), "import unittest\n\n"
                    + "class TestSmall(unittest.TestCase):\n"
                    + "    def test_ok(self):\n        self.assertEqual(2, 1 + 1)\n\n"
                    + "    def test_bad(self):\n        self.assertEqual(3, 1 + 1)\n");
            // Running the whole module includes test_bad, so python exits with 1; selecting only
            // test_ok with file::Class::method exits with 0.
            assertEquals(1, runPython(h.root, runfiles, "test_small.py"));
            assertEquals(0, runPython(h.root, runfiles, "test_small.py::TestSmall::test_ok"));
            // Each runPython call overwrites out.txt, so it holds only the output of the second
            // run.
            String out = Files.readString(new File(h.root, "out.txt").toPath());
            // pytest or unittest ran just the one test.
            assertTrue(out, (out.contains("1 passed") || out.contains("Ran 1 test")) && !out.contains("test_bad"));
        }
    }

    /**
     * Runs python3 from PATH in dir, with stderr merged into stdout and both written to out.txt
     * there; the test fails if the process is still running after 60 seconds, otherwise the exit
     * code is returned.
     */
    private static int runPython(File dir, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("python3"));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, "out.txt")).start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return p.exitValue();
    }

    /**
     * fail throws an AssertionError, which the Exception catch does not take, so a licence that is
     * accepted still fails the test.
     */
    private static void assertRefused(String licence, String expectedMessage) {
        try {
            new LicManager().isLicenseValid(licence);
            fail("accepted: " + licence);
        } catch (Exception e) {
            assertEquals(expectedMessage, e.getMessage());
        }
    }

    /**
     * The two licence layouts (base64 JSON, Info:/Signature:) are parsed as far as the signature
     * check, which refuses them.
     */
    @Test
    public void licenceParsingRefusesEveryLayoutWithoutTheRightSignature() throws Exception {
        // The JSON layout holds base64 info and a signature, and the whole object is
        // base64-encoded again before parsing.
        String json = "{\"info\": \"" + b64(INFO) + "\", \"signature\": \"" + wrongSignature() + "\"}";
        // Base64 JSON, wrapped in lines as MIME encoders do.
        String wrapped = Base64.getMimeEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
        // Confirms the encoded text really is split by CRLF breaks, which the parser must skip.
        assertTrue(wrapped.contains("\r\n"));
        assertRefused(wrapped, "Signature invalid.");
        // Text that is not JSON, and JSON with no signature, both stop before the signature check.
        assertRefused(b64("not json"), "License contents invalid");
        assertRefused(b64("{\"info\": \"" + b64(INFO) + "\"}"), "License contents invalid");

        // Info:/Signature: between the markers, keys in any case, base64 broken by whitespace.
        String info = b64(INFO.toUpperCase());
        // The info's base64 is broken after its first 20 characters by a newline and two blanks,
        // which must be joined again before decoding.
        assertRefused("junk ---START LICENSE---\nINFO:\n" + info.substring(0, 20) + "\n  " + info.substring(20)
                + "\nsignature: " + wrongSignature() + "\n---END LICENSE--- junk", "Signature invalid.");
        // A missing key or an empty signature fails while fields are being extracted, before any
        // signature check, and gives a message of its own.
        String incomplete = "Invalid license (unable to extract some information from it).";
        assertRefused(infoSignatureLicence(INFO.replace("Date:", "Day:"), wrongSignature()), incomplete);
        assertRefused(infoSignatureLicence(INFO, ""), incomplete);
    }
}

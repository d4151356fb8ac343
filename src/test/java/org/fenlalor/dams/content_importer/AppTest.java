/*
 * Runs App the way a user would: a fresh picocli CommandLine with System.out and picocli's error
 * writer captured, so each test can check printed text and exit codes. The other test classes
 * reuse run and Run. The cases cover getVersion, listActions with a host that is never contacted,
 * and the option-validation messages, each of which ends with exit code 2.
 */
package org.fenlalor.dams.content_importer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

import picocli.CommandLine;

/**
 * Runs App the way main does, through picocli, and checks what it prints and the exit code.
 */
class AppTest {

    /**
     * What one run printed and returned.
     */
    record Run(int exitCode, String out, String err) {}

    /**
     * App's own output goes to System.out, which has to be swapped globally, while picocli's error
     * text goes to the writer given by setErr.
     */
    static Run run(String... args) {
        PrintStream originalOut = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringWriter err = new StringWriter();
        try {
            // Autoflush is on so everything printed is in the buffer by the time out.toString() is
            // read.
            System.setOut(new PrintStream(out, true));
            CommandLine commandLine = new CommandLine(new App());
            commandLine.setErr(new PrintWriter(err, true));
            // execute catches exceptions and turns them into an exit code, so a failing run
            // returns a value here instead of throwing.
            int exitCode = commandLine.execute(args);
            return new Run(exitCode, out.toString(), err.toString());
        } finally {
            // Restoring in finally keeps a throwing run from leaving System.out redirected for the
            // tests that follow.
            System.setOut(originalOut);
        }
    }

    @Test
    void getVersionPrintsTheVersionFromAppProperties() {
        Run run = run("-a", "getVersion");
        assertEquals(0, run.exitCode());
        assertEquals("1.0", run.out().trim());
    }

    @Test
    void listActionsPrintsTheActionsWithoutAServer() {
        // Port 1 points at nothing, so exit code 0 shows that listActions finishes without
        // reaching the host.
        Run run = run("-a", "listActions", "-H", "http://localhost:1");
        assertEquals(0, run.exitCode());
        assertTrue(run.out().contains("List of actions: contentUpload/categoriesUpload/"), run.out());
        assertTrue(run.out().contains("/uploadOutlookPromptConfig/getVersion"), run.out());
    }

    @Test
    void validateOptionsRefusesWhatAnActionDoesNotAllow() {
        // Exit code 2 is picocli's usage-error code, and every refusal below is expected to end
        // with it.
        Run noRules = run("-a", "updateServerLicense");
        assertEquals(2, noRules.exitCode());
        assertTrue(noRules.err().contains("Unable to find validation rules for action updateServerLicense."), noRules.err());

        Run missing = run("-a", "sitesUpload");
        assertEquals(2, missing.exitCode());
        assertTrue(missing.err().contains("\"file\" must have some value."), missing.err());

        Run missingUri = run("-a", "jsonPost", "-f", "app.properties");
        assertEquals(2, missingUri.exitCode());
        assertTrue(missingUri.err().contains("\"uri\" must have some value."), missingUri.err());

        // userUpload accepts a file but refuses --range, so a value given to an option it does not
        // use is an error too.
        Run unused = run("-a", "userUpload", "-f", "app.properties", "--range", "0-1");
        assertEquals(2, unused.exitCode());
        assertTrue(unused.err().contains("\"range\" must not have a value."), unused.err());

        Run deleteSite = run("-a", "deleteAllSites", "-D");
        assertEquals(2, deleteSite.exitCode());
        assertTrue(deleteSite.err().contains("deleteSiteIfExists can only be used with the uploadContent action."), deleteSite.err());

        // Even with a valid file, contentUpload fails when the -d directory does not exist.
        Run missingDirectory = run("-a", "contentUpload", "-f", "app.properties", "-d", "no/such/dir");
        assertEquals(2, missingDirectory.exitCode());
        assertTrue(missingDirectory.err().contains("Data Location \"no/such/dir\" does not exist."), missingDirectory.err());
    }
}

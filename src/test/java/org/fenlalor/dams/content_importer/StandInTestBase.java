/*
 * Base for end-to-end tests over HTTP: an AlfrescoStandIn is started on a free port before each
 * test and stopped after it, so no repository state carries from one test to the next. Subclasses
 * write inputs into the JUnit temporary folder, run the program with runAction and check its
 * printed totals with assertSummary.
 */
package org.fenlalor.dams.content_importer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.fenlalor.dams.stubs.AlfrescoStandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the repository stand-in on a free port for each test and runs App against it.
 */
abstract class StandInTestBase {

    protected AlfrescoStandIn repository;

    @TempDir
    protected Path dir;

    @BeforeEach
    void startRepository() throws IOException {
        // Port 0 lets the system pick the port, and runAction reads it back through port().
        repository = new AlfrescoStandIn(0, "admin", "admin");
        repository.start();
    }

    @AfterEach
    void stopRepository() {
        repository.stop();
    }

    /** Runs the action against the stand-in, with the program's default user and password. */
    protected AppTest.Run runAction(String... args) {
        List<String> all = new ArrayList<>(Arrays.asList(args));
        all.add("-H");
        all.add("http://localhost:" + repository.port());
        return AppTest.run(all.toArray(new String[0]));
    }

    protected String write(String name, String content) throws IOException {
        Path file = dir.resolve(name);
        // Creating the parent folders first lets a name hold subfolders, such as a/b.csv.
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
        return file.toString();
    }

    protected static void assertSummary(AppTest.Run run, int succeeded, int partiallyFailed, int failed) {
        // Every number is followed by a space and the line separator; with 2, 1 and 0 it looks for
        // Processed:3, then Succeeded:2, Partially Failed:1 and Failed:0.
        String expected = String.format("Processed:%s %nSucceeded:%s %nPartially Failed:%s %nFailed:%s ",
                succeeded + partiallyFailed + failed, succeeded, partiallyFailed, failed);
        assertTrue(run.out().contains(expected), run.out() + run.err());
    }
}

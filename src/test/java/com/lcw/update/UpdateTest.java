/*
 * Runs Update in its own JVM in a temporary folder with one added environment variable, then reads
 * the logs/update.log it writes. One test expects a pending .update jar to replace the old jar and
 * be launched in the same folder with that variable passed through; the other expects a failed
 * launch to be logged.
 */
package com.lcw.update;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.spi.ToolProvider;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdateTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The absolute java path keeps Update itself startable when a test points PATH at a folder
     * without java.
     */
    private String runUpdate(File dir, String key, String value) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                new File("target/classes").getAbsolutePath(), Update.class.getName());
        builder.environment().put(key, value);
        builder.directory(dir).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
        return Files.readString(new File(dir, "logs/update.log").toPath());
    }

    @Test(timeout = 60000)
    public void appliesPendingUpdateThenRelaunchesUnchanged() throws Exception {
        File dir = folder.newFolder("app");
        File jar = new File(dir, "开发辅助.jar");
        File update = new File(dir, "开发辅助.jar.update");
        Files.writeString(jar.toPath(), "not a jar");
        String classes = folder.getRoot().getPath();
        ToolProvider.findFirst("javac").get().run(System.out, System.err, "-d", classes, "stubs/DevAssistant.java");
        ToolProvider.findFirst("jar").get().run(System.out, System.err, "cfe", update.getPath(), "DevAssistant",
                "-C", classes, "DevAssistant.class");

        // The limit of 2 keeps everything after the first blank line, where the launched jar's
        // error output (its folder, then KEY=VALUE lines) should appear.
        String output = runUpdate(dir, "UPDATE_TEST", "pending").split("\n\n", 2)[1];
        assertFalse(update.exists());
        assertTrue(output.startsWith(dir.getCanonicalPath() + "\n"));
        assertTrue(output.contains("\nUPDATE_TEST=pending\n"));

        String log = runUpdate(dir, "JDK_JAVA_OPTIONS", "-Xlog:all");
        assertTrue(log.split("\n\n", 2)[1].contains("\nJDK_JAVA_OPTIONS=-Xlog:all\n"));
        // The first run's value must be gone, so each run is expected to rewrite the log rather
        // than append to it.
        assertFalse(log.contains("pending"));
    }

    @Test
    public void recordsWhyRelaunchFailed() throws Exception {
        // No java is on this PATH, so the IOException message from ProcessBuilder is expected in
        // the log.
        String log = runUpdate(folder.getRoot(), "PATH", folder.getRoot().getPath());
        assertTrue(log.contains("Cannot run program \"java\""));
    }
}

package install4j;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class InstallerLauncherTest
{
    @TempDir
    Path temp;

    @Test
    void consoleInstallRunsTheInitActionAndTheScreens() throws Exception
    {
        Path home = temp.resolve("home");
        Path dir = temp.resolve("zendeno");
        // the init action's own switch leaves out the search for the machine's JREs
        List<String> command = List.of(ProcessHandle.current().info().command().orElse("java"),
                "-Djava.awt.headless=true", "-Dzendeno.noJreSearch=true", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
                App3991225894Id1673.class.getName(), "-c", "-dir", dir.toString());
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        try (OutputStream in = process.getOutputStream()) {
            in.write("\n".getBytes(StandardCharsets.UTF_8)); // OK on the welcome question
        }
        boolean ended = process.waitFor(120, TimeUnit.SECONDS);
        if (!ended) process.destroyForcibly().waitFor();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(ended, "hangs: " + output);
        assertEquals(0, process.exitValue(), output);
        assertTrue(output.contains("Installation directory: " + dir), output);
        assertTrue(output.contains("Saving configuration ..."), output);
        // no key is stored, so the licence screen's condition holds and it follows the IDE screen
        assertTrue(output.indexOf("License Information") > output.indexOf("IDE Integration"), output);

        String config = Files.readString(home.resolve(".zendeno8/config.xml"));
        assertTrue(config.contains("setupHasRun=\"true\""), config);
        assertTrue(config.contains("<key />"), config);
        Properties variables = new Properties();
        try (Reader reader = Files.newBufferedReader(dir.resolve(".install4j/response.varfile"))) {
            variables.load(reader);
        }
        assertEquals("true", variables.getProperty("createDesktopLinkAction"));
    }
}

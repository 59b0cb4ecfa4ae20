package install4j.com.zendeno.frontend;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class LauncherTest
{
    private static final String MAIN_CLASS = "com.zendeno.frontend.AnalyzeHeapDumpApplication";

    @Test
    void launcherHandsOverToItsMainClass() throws Exception
    {
        String java = ProcessHandle.current().info().command().orElse("java");
        Process process = new ProcessBuilder(java, "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                AnalyzeHeapDumpApplication.class.getName()).redirectErrorStream(true).start();
        boolean ended = process.waitFor(30, TimeUnit.SECONDS);
        if (!ended) process.destroyForcibly().waitFor();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (getClass().getClassLoader().getResource(MAIN_CLASS.replace('.', '/') + ".class") == null) {
            assertTrue(ended, "launcher hangs: " + output);
            assertEquals(1, process.exitValue(), output);
            assertTrue(output.contains("main class not found: " + MAIN_CLASS), output);
        } else {
            assertFalse(output.contains("main class not found"), output);
        }
    }
}

package install4j.com.zendeno.frontend;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class ProfilingArgumentsApplicationTest
{
    @TempDir
    Path install;

    @Test
    void printsTheVmArgumentsForARemotePlatform() throws Exception
    {
        // The program reads config/vendors.xml beside its working directory: a development build is
        // its own install, and the build copies the shipped config directory beside target/classes.
        Path bin = Path.of(ProfilingArgumentsApplication.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        String output = run(bin, 0, "remote", "linux-x64", "Sun", "1.8.0_402", "false", "false");
        String vmArgs = output.lines().filter(line -> line.startsWith("VMARGS: ")).findFirst().orElse(null);
        assertNotNull(vmArgs, output);
        assertTrue(vmArgs.startsWith("VMARGS: -XX:+UseParallelGC -Xshare:off "
                + "-agentpath:$ZENDENO_HOME/bin/linux-x64/libzendenoti.so=${PARAM} "), vmArgs);
        assertTrue(vmArgs.endsWith(".64bit=true"), vmArgs);

        output = run(bin, 1, "remote", "sparc-os", "Sun", "1.8", "false", "false");
        assertTrue(output.contains("The platform \"sparc-os\" is not supported."), output);
    }

    private String run(Path directory, int expectedExit, String... args) throws Exception
    {
        List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElse("java"),
                "-Djava.awt.headless=true", "-Duser.home=" + install.resolve("home"),
                "-cp", System.getProperty("java.class.path"), ProfilingArgumentsApplication.class.getName()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).directory(directory.toFile()).redirectErrorStream(true).start();
        boolean ended = process.waitFor(60, TimeUnit.SECONDS);
        if (!ended) process.destroyForcibly().waitFor();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(ended, "hangs: " + output);
        assertEquals(expectedExit, process.exitValue(), output);
        return output;
    }
}

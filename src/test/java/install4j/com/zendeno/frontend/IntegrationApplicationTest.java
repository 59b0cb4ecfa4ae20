package install4j.com.zendeno.frontend;

import com.zendeno.frontend.FrontendApplication;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class IntegrationApplicationTest
{
    @TempDir
    Path work;

    @Test
    void consoleWizardWritesTheProfilingStartScriptAndTheSession() throws Exception
    {
        // A development build is its own install: the program takes ../config of the class directory
        // it is loaded from (sessions, default excludes) and of its working directory (vendor
        // registry); the build copies the shipped config directory there.
        Path classes = Path.of(FrontendApplication.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path script = Files.createDirectories(work.resolve("tomcat/bin")).resolve("startup.sh");
        Files.writeString(script, "#!/bin/sh\nPRGDIR=`dirname \"$0\"`\nEXECUTABLE=catalina.sh\n"
                + "exec \"$PRGDIR\"/\"$EXECUTABLE\" start \"$@\"\n");
        Path session = work.resolve("tomcat-session.xml");
        // Search "Tomcat 7", take it, the first vendor, version and mode, a 64-bit JVM, go on past
        // the startup mode note, the start script, port 8849, the session file, the host name and
        // the two summary pages.
        String answers = String.join("\n", "1", "Tomcat 7", "1", "1", "1", "1", "y", "o", script.toString(), "",
                session.toString(), "1", "", "") + "\n";

        Process process = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
                "-Djava.awt.headless=true", "-Duser.home=" + work.resolve("home"),
                "-cp", System.getProperty("java.class.path"), IntegrationApplication.class.getName())
                .directory(classes.toFile()).redirectErrorStream(true).start();
        try (OutputStream in = process.getOutputStream()) {
            in.write(answers.getBytes(StandardCharsets.UTF_8));
        }
        boolean ended = process.waitFor(60, TimeUnit.SECONDS);
        if (!ended) process.destroyForcibly().waitFor();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(ended, "hangs: " + output);
        assertTrue(output.contains("The integration of your application server has been completed successfully."), output);

        String profilingScript = Files.readString(script.resolveSibling("startup_zendeno.sh"));
        assertTrue(profilingScript.contains("CATALINA_OPTS=\"") && profilingScript.contains("=port=8849"), profilingScript);
        assertTrue(profilingScript.contains("export CATALINA_OPTS"), profilingScript);
        assertTrue(profilingScript.contains("exec \"$PRGDIR\"/\"$EXECUTABLE\" run \"$@\""), profilingScript);
        String exported = Files.readString(session);
        assertTrue(exported.contains("name=\"Apache Tomcat 7.x on "), exported);
        assertTrue(exported.contains("port=\"8849\""), exported);
    }
}

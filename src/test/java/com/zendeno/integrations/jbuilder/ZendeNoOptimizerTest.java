package com.zendeno.integrations.jbuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.borland.jbuilder.node.JBProject;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.vfs.Url;
import com.zendeno.integrations.jbuilder.navigation.ZendeNoOptimizer;
import com.zendeno.integrations.protocol.NavigationRequest;
import com.zendeno.integrations.protocol.RemoteProfilingRequest;
import com.zendeno.integrations.protocol.ShowErrorRequest;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs a JBuilder launch through the optimizer: the profiled JVM gets the agent argument for the
 * port that the profiler is told about, and the profiler is started with -connect.
 */
class ZendeNoOptimizerTest {

    @TempDir
    Path dir;

    private ObjectOutputStream out;
    private ObjectInputStream in;

    @Test
    void runBuildsAgentArgumentAndCommandLine() throws Exception {
        Path home = Files.createDirectories(dir.resolve("zendeno"));
        Path executable = script(home.resolve("zendeno"), "printf '%s\\n' \"$@\" > \"" + dir.resolve("frontend-args.txt") + "\"");
        script(home.resolve("arguments"), "echo 'VMARGS: -agentpath:" + home + "/lib/libzendenoti.so=${PARAM}'");
        Path java = script(Files.createDirectories(dir.resolve("jdk/bin")).resolve("java"), "exit 0");

        ZendeNoOpenTool.ZENDENO_EXECUTABLE.setValue(executable.toString());
        ZendeNoOpenTool.OPEN_WINDOW_POLICY.setInteger(ZendeNoOpenTool.OPEN_WINDOW_ALWAYS);
        List<String> lookedUp = new ArrayList<>();
        new Browser(new JBProject(new Url(dir.toFile()), "demo", (className, level) -> {
            lookedUp.add(className);
            return null;
        }));

        ZendeNoOptimizer optimizer = new ZendeNoOptimizer();
        Process process = optimizer.run(java.toFile(), "demo.Main", "/work/classes", "-Xmx64m", "a b",
                new String[] {"HOME=" + dir}, dir.toFile(), false, new HashMap(), null);
        assertNotNull(process);
        assertTrue(process.waitFor(10, TimeUnit.SECONDS));

        // the profiler was started with -connect PORT and is sent the request for the agent's port
        List<String> frontendArgs = waitForLines(dir.resolve("frontend-args.txt"));
        assertEquals("-connect", frontendArgs.get(0));
        RemoteProfilingRequest request = receiveRequest(Integer.parseInt(frontendArgs.get(1)));
        assertEquals("demo", request.getSessionName());
        assertEquals("jb_demo", request.getExternalKey());
        assertEquals(new File("/work/classes"), request.getClassPath()[0]);

        String agent = "-agentpath:" + home + "/lib/libzendenoti.so=port=" + request.getPort();
        String expected = java + " " + agent + " -Xbootclasspath/a:" + home + File.separator + "agent.jar"
                + " -Xmx64m -classpath /work/classes demo.Main a b ";
        assertEquals("ZendeNo was started with executable " + executable + "\nExecuted call: " + expected,
                optimizer.getCommandLine());

        // a source request reaches the project's class lookup; a class it does not know is reported back
        out.writeObject(new NavigationRequest("demo", "Main", null, null, null, request.getId(), false));
        out.flush();
        assertEquals("The IDE could not locate the selected class.", ((ShowErrorRequest)in.readObject()).getMessage());
        assertEquals(List.of("demo.Main"), lookedUp);
    }

    private RemoteProfilingRequest receiveRequest(int port) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
                out = new ObjectOutputStream(socket.getOutputStream());
                in = new ObjectInputStream(socket.getInputStream());
                in.readObject(); // protocol version
                out.writeObject(Boolean.TRUE);
                out.flush();
                in.readObject(); // navigation supported
                in.readObject(); // bytecode navigation supported
                return (RemoteProfilingRequest)in.readObject();
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    private static List<String> waitForLines(Path file) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!Files.exists(file) || Files.size(file) == 0) {
            assertTrue(System.currentTimeMillis() < end, "not written: " + file);
            Thread.sleep(100);
        }
        Thread.sleep(100);
        return Files.readAllLines(file);
    }

    private static Path script(Path file, String body) throws IOException {
        Files.writeString(file, "#!/bin/sh\n" + body + "\n");
        file.toFile().setExecutable(true);
        return file;
    }
}

package com.zendeno.integrations.jdeveloper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendeno.integrations.protocol.NavigationRequest;
import com.zendeno.integrations.protocol.RemoteProfilingRequest;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import oracle.ide.Ide;
import oracle.ide.ceditor.CodeEditor;
import oracle.ide.editor.EditorManager;
import oracle.ide.model.Project;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaFile;
import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.jdeveloper.java.JavaManager;
import oracle.jdeveloper.library.JDK;
import oracle.jdeveloper.model.PathsConfiguration;
import oracle.jdeveloper.runner.RunConfiguration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Profiles the active project through the addin: the JDK's java is started with the agent argument
 * for the port that the profiler is told about, and the profiler is started with -connect.
 */
class ZendeNoAddinTest {

    @TempDir
    Path dir;

    private ObjectOutputStream out;
    private ObjectInputStream in;

    @Test
    void startProfilingBuildsAgentArgumentAndCommandLine() throws Exception {
        Path home = Files.createDirectories(dir.resolve("zendeno"));
        Path executable = script(home.resolve("zendeno"), "printf '%s\\n' \"$@\" > \"" + dir.resolve("frontend-args.txt") + "\"");
        script(home.resolve("arguments"), "echo 'VMARGS: -agentpath:" + home + "/lib/libzendenoti.so=${PARAM}'");
        Path bin = Files.createDirectories(dir.resolve("jdk/bin"));
        script(bin.resolve("java"), "printf '%s\\n' \"$@\" > \"" + dir.resolve("java-args.txt") + "\"");

        Project project = new Project(dir.resolve("demo.jpr").toUri().toURL());
        URL source = dir.resolve("src/demo/Main.java").toUri().toURL();
        JavaManager.getJavaManager(project).addFile(new SourceFile(source, "demo.Main"));
        RunConfiguration configuration = RunConfiguration.getInstance(project);
        configuration.setTargetURL(source);
        configuration.setJDK(new JDK(bin.toUri().toURL()));
        PathsConfiguration.getInstance(project).getRunClassPath().add(new URL("file:/work/classes"));
        Ide.setActiveProject(project);

        ZendeNoSettings settings = ZendeNoSettings.getInstance();
        settings.setExecutable(executable.toString());
        settings.setOpenWindowPolicy(ZendeNoSettings.OPEN_WINDOW_ALWAYS);

        new ZendeNoAddin().startProfiling(null);

        // the profiler was started with -connect PORT and is sent the request for the agent's port
        List<String> frontendArgs = waitForLines(dir.resolve("frontend-args.txt"));
        assertEquals("-connect", frontendArgs.get(0));
        RemoteProfilingRequest request = receiveRequest(Integer.parseInt(frontendArgs.get(1)));
        assertEquals("demo", request.getSessionName());
        assertEquals("jdev_demo", request.getExternalKey());

        String agent = "-agentpath:" + home + "/lib/libzendenoti.so=port=" + request.getPort();
        assertEquals(List.of("-client", agent, "-Xbootclasspath/a:" + home + File.separator + "agent.jar",
                        "-classpath", "/work/classes", "demo.Main"),
                waitForLines(dir.resolve("java-args.txt")));

        // a source request opens the class in the code editor at the class's offset
        out.writeObject(new NavigationRequest("demo", "Main", null, null, null, request.getId(), false));
        out.flush();
        CodeEditor editor = (CodeEditor)EditorManager.getEditorManager().openDefaultEditorInFrame(source);
        long end = System.currentTimeMillis() + 10000;
        while (editor.getCaretOffset() != 14) {
            assertTrue(System.currentTimeMillis() < end, "caret at " + editor.getCaretOffset());
            Thread.sleep(100);
        }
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

    /**
     * A source file that declares one class, as the IDE's Java model hands it out.
     */
    private record SourceFile(URL url, String className) implements JavaFile, JavaClass {

        public URL getURL() {
            return url;
        }

        public JavaClass getPrimaryClass() {
            return this;
        }

        public JavaClass[] getClasses() {
            return new JavaClass[] {this};
        }

        public String getQualifiedName() {
            return className;
        }

        public SourceElement getSourceElement() {
            return () -> 14;
        }

        public JavaMethod getDeclaredConstructor(JavaType[] parameterTypes) {
            return null;
        }

        public JavaMethod getDeclaredMethod(String name, JavaType[] parameterTypes) {
            return null;
        }

        public JavaMethod getMethod(String name, JavaType[] parameterTypes) {
            return null;
        }
    }
}

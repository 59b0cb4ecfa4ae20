package com.zendeno.integrations.netbeans.launch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendeno.integrations.netbeans.ZendeNoModule;
import com.zendeno.integrations.netbeans.profiling.ExecutableLocator;
import com.zendeno.integrations.protocol.NavigationRequest;
import com.zendeno.integrations.protocol.RemoteProfilingRequest;

import java.awt.Dialog;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.netbeans.api.java.classpath.ClassPath;
import org.netbeans.api.java.classpath.GlobalPathRegistry;
import org.netbeans.api.java.platform.JavaPlatform;
import org.netbeans.api.java.platform.Specification;
import org.netbeans.api.project.Project;
import org.netbeans.modules.java.platform.implspi.JavaPlatformProvider;
import org.netbeans.spi.project.ActionProvider;
import org.netbeans.spi.java.classpath.support.ClassPathSupport;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.cookies.EditorCookie;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.modules.SpecificationVersion;
import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;
import org.openide.util.lookup.ProxyLookup;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Profiles a Java file as the NetBeans profile action does: the launcher builds the agent argument
 * into the run's JVM arguments for the port the profiler is told about, starts the profiler with
 * -connect, and a source request from the profiler opens the file in the IDE's editor.
 */
class ProfilingLauncherTest {

    static final List<String> MESSAGES = new CopyOnWriteArrayList<>();
    static JavaPlatform platform;

    static {
        // the IDE's services: its default Java platform and its dialogs
        System.setProperty("org.openide.util.Lookup", HostLookup.class.getName());
    }

    @TempDir
    Path dir;

    @Test
    void runProfilingBuildsAgentArgumentAndCommandLine() throws Exception {
        Path home = Files.createDirectories(dir.resolve("zendeno/bin"));
        Path executable = script(home.resolve("zendeno"), "printf '%s\\n' \"$@\" > \"" + dir.resolve("frontend-args.txt") + "\"");
        script(home.resolve("arguments"), "echo 'VMARGS: -agentpath:" + home + "/lib/libzendenoti.so=${PARAM}'");
        Path jdk = Files.createDirectories(dir.resolve("jdk"));
        Path source = Files.createDirectories(dir.resolve("project/src/demo")).resolve("Main.java");
        Files.writeString(source, "package demo;\n\npublic class Main {\n    public static void main(String[] args) {\n    }\n}\n");
        Path plain = source.resolveSibling("Plain.java");
        // a project that runs through its own run action
        Files.writeString(dir.resolve("project/nbactions.xml"), "<actions/>\n");
        List<String> invoked = new CopyOnWriteArrayList<>();
        ActionProvider actions = new ActionProvider() {
            public String[] getSupportedActions() {
                return new String[] {"run"};
            }

            public void invokeAction(String action, Lookup context) {
                invoked.add(action);
            }

            public boolean isActionEnabled(String action, Lookup context) {
                return true;
            }
        };
        Files.writeString(plain, "package demo;\n\nclass Plain {\n}\n");

        platform = new Platform(FileUtil.toFileObject(jdk.toFile()));
        ExecutableLocator.getInstance().setExecutable(executable.toString());
        FileObject projectDir = FileUtil.toFileObject(dir.resolve("project").toFile());
        Project project = new Project() {
            public FileObject getProjectDirectory() {
                return projectDir;
            }

            public Lookup getLookup() {
                return Lookups.fixed(this, actions);
            }
        };
        GlobalPathRegistry.getDefault().register(ClassPath.SOURCE,
                new ClassPath[] {ClassPathSupport.createClassPath(projectDir.getFileObject("src"))});

        // a class without a main method gets the plug-in's own message
        ProfilingLauncher launcher = ZendeNoModule.getProfilingSessionHandler();
        launcher.runProfiling(DataObject.find(FileUtil.toFileObject(plain.toFile())), "demo", new Properties(),
                project, new Properties(), new String[] {"run-single"});
        waitFor(() -> MESSAGES.contains("The selected class is not runnable."));

        Properties properties = new Properties();
        Properties projectProperties = new Properties();
        projectProperties.setProperty("run.jvmargs", "-Xmx64m");
        DataObject main = DataObject.find(FileUtil.toFileObject(source.toFile()));
        launcher.runProfiling(main, "demo", properties, project, projectProperties, new String[] {"run-single"});

        // the profiler was started with -connect PORT and is sent the request for the agent's port
        List<String> frontendArgs = waitForLines(dir.resolve("frontend-args.txt"));
        assertEquals("-connect", frontendArgs.get(0));
        try (Socket socket = connect(Integer.parseInt(frontendArgs.get(1)))) {
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
            in.readObject(); // protocol version
            out.writeObject(Boolean.TRUE);
            out.flush();
            assertEquals(Boolean.TRUE, in.readObject()); // navigation supported
            in.readObject(); // bytecode navigation supported
            RemoteProfilingRequest request = (RemoteProfilingRequest)in.readObject();
            assertEquals("demo", request.getSessionName());
            assertEquals("-agentpath:" + home + "/lib/libzendenoti.so=port=" + request.getPort() + " -Xmx64m",
                    properties.getProperty("run.jvmargs"));
            waitFor(() -> invoked.equals(List.of("run")));

            // a source request opens the class in the editor
            out.writeObject(new NavigationRequest("demo", "Main", "main", new String[] {"java.lang.String[]"},
                    "([Ljava/lang/String;)V", request.getId(), false));
            out.flush();
            EditorCookie editor = main.getLookup().lookup(EditorCookie.class);
            assertNotNull(editor);
            waitFor(() -> {
                boolean[] open = new boolean[1];
                try {
                    javax.swing.SwingUtilities.invokeAndWait(() -> open[0] = editor.getOpenedPanes() != null);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                return open[0];
            });
        }
    }

    private static Socket connect(int port) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                return new Socket(InetAddress.getLoopbackAddress(), port);
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "messages: " + MESSAGES);
            Thread.sleep(100);
        }
    }

    private static List<String> waitForLines(Path file) throws Exception {
        waitFor(() -> Files.exists(file) && file.toFile().length() > 0);
        Thread.sleep(100);
        return Files.readAllLines(file);
    }

    private static Path script(Path file, String body) throws IOException {
        Files.writeString(file, "#!/bin/sh\n" + body + "\n");
        file.toFile().setExecutable(true);
        return file;
    }

    /** The IDE's global lookup: the Java platforms and the dialogs, then the modules' services. */
    public static class HostLookup extends ProxyLookup {
        public HostLookup() {
            super(Lookups.fixed(new Platforms(), new Dialogs()), Lookups.metaInfServices(HostLookup.class.getClassLoader()));
        }
    }

    static class Dialogs extends DialogDisplayer {
        public Object notify(NotifyDescriptor descriptor) {
            MESSAGES.add(String.valueOf(descriptor.getMessage()));
            return NotifyDescriptor.OK_OPTION;
        }

        public Dialog createDialog(DialogDescriptor descriptor) {
            throw new UnsupportedOperationException();
        }
    }

    static class Platforms implements JavaPlatformProvider {
        public JavaPlatform[] getInstalledPlatforms() {
            return new JavaPlatform[] {platform};
        }

        public JavaPlatform getDefaultPlatform() {
            return platform;
        }

        public void addPropertyChangeListener(PropertyChangeListener listener) {
        }

        public void removePropertyChangeListener(PropertyChangeListener listener) {
        }
    }

    static class Platform extends JavaPlatform {
        private final FileObject installFolder;

        Platform(FileObject installFolder) {
            this.installFolder = installFolder;
        }

        public String getDisplayName() {
            return "JDK";
        }

        public Map<String, String> getProperties() {
            return Map.of();
        }

        public ClassPath getBootstrapLibraries() {
            return ClassPath.EMPTY;
        }

        public ClassPath getStandardLibraries() {
            return ClassPath.EMPTY;
        }

        public String getVendor() {
            return "";
        }

        public Specification getSpecification() {
            return new Specification("j2se", new SpecificationVersion("25"));
        }

        public Collection<FileObject> getInstallFolders() {
            return List.of(installFolder);
        }

        public FileObject findTool(String name) {
            return null;
        }

        public ClassPath getSourceFolders() {
            return ClassPath.EMPTY;
        }

        public List<URL> getJavadocFolders() {
            return List.of();
        }
    }
}

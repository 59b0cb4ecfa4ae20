package com.zendeno.integrations.idea;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.diagnostic.logging.LogConsoleManagerBase;
import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.RunnerLayoutUi;
import com.intellij.lang.Language;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.JavaSdkType;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.projectRoots.SdkTypeId;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiType;
import com.intellij.psi.util.MethodSignature;
import com.intellij.ui.content.ContentManager;
import com.intellij.util.messages.MessageBus;
import com.zendeno.integrations.commands.AbstractProfilingCommand;
import com.zendeno.integrations.commands.NavigationCommand;
import com.zendeno.integrations.idea.runner.SdkJvmProvider;
import com.zendeno.integrations.idea.runner.ZendeNoAgentRunner;
import com.zendeno.integrations.idea.runner.ZendeNoRunSession;
import com.zendeno.integrations.protocol.LoadSnapshotRequest;
import com.zendeno.integrations.protocol.RemoteProfilingRequest;
import com.zendeno.integrations.util.ZendeNoLocator;
import com.zendeno.platform.HostPlatform;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Plays the IDE for the IntelliJ IDEA plug-in: a run configuration profiled through the plug-in's runner starts the
 * profiler with -connect PORT and the run's JVM with the agent for that port; the profiler's navigation request
 * reaches the source service, which opens the class's method in the editor; a snapshot file opened in the editor goes
 * to the profiler; a run without JDK gets no agent.
 */
class IdeaPluginTest {

    @TempDir
    Path dir;

    @Test
    void profilesRunNavigatesAndOpensSnapshot() throws Exception {
        Path home = Files.createDirectories(dir.resolve("zendeno"));
        Path args = dir.resolve("frontend-args.txt");
        Path executable = Files.writeString(home.resolve("zendeno"), "#!/bin/sh\nprintf '%s\\n' \"$@\" > \"" + args + "\"\n");
        // the locator keeps the executable in zendeno.properties beside the plug-in's classes
        File classes = new File(ZendeNoLocator.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File properties = new File(classes.isDirectory() ? classes : classes.getParentFile(), ZendeNoLocator.PROPERTIES_FILE_NAME);
        ZendeNoLocator.setExecutablePath(executable.toString());
        try {
            Project project = new DemoProject();
            // what plugin.xml registers: the file types, the snapshot editor and the actions the panels name
            new TypeFactory().createFileTypes(FileTypeManager.getInstance()::associateExtension);
            FileEditorManager.registerProvider(new EditorProvider());
            for (String id : List.of("ZendeNo.ShowZendeNo", "ZendeNo.ApplyGraph", "ZendeNo.RemoveGraph")) {
                ActionManager.getInstance().registerAction(id, new AnAction(id) {
                    public void actionPerformed(AnActionEvent e) {
                    }
                });
            }

            // the run configuration "Main" on the JDK that runs this test, patched by the plug-in's runner
            ZendeNoAgentRunner runner = new ZendeNoAgentRunner();
            SdkJvmProvider settings = runner.createSettings();
            JavaParameters parameters = new JavaParameters();
            parameters.setJdk(new Jdk(System.getProperty("java.home")));
            runner.prepareParameters(project, parameters, settings, false);
            RunProfile profile = () -> "Main";
            AbstractProfilingCommand command = runner.createCommand(project, profile, settings, null, parameters);
            ProcessHandler process = new ProcessHandler() {
                protected void destroyProcessImpl() {
                }
            };
            ZendeNoRunSession session = new ZendeNoRunSession(project, process,
                    new LogConsoleManagerBase(new ContentManager()), new RunnerLayoutUi());
            assertTrue(SessionManager.Companion.getInstance().registerSession(command, session));

            List<String> frontendArgs = waitForLines(args);
            assertEquals("-connect", frontendArgs.get(0));
            try (Socket socket = connect(Integer.parseInt(frontendArgs.get(1)))) {
                // the profiler's side of the connection: handshake, then the profiling request
                ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
                ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
                in.readObject(); // protocol version
                out.writeObject(Boolean.TRUE);
                out.flush();
                in.readObject(); // navigation supported
                in.readObject(); // bytecode navigation supported
                RemoteProfilingRequest request = (RemoteProfilingRequest) in.readObject();
                assertEquals("Main", request.getSessionName());
                String agent = "-agentpath:" + home + "/bin/" + HostPlatform.detectOrDefault().getArchName(true)
                        + "/libjprofilerti.so=port=" + request.getPort();
                assertEquals(List.of(agent), List.of(parameters.getVMParametersList().getArray()));

                // the profiler asks to show demo.Main.run(): the editor opens Main.java on the method's line
                JavaPsiFacade.getInstance(project).addClass(demoClass(project, new File(dir.toFile(), "Main.java"), 11));
                out.writeObject(new NavigationCommand("demo", "Main", -1, true, "run", null, "()V", request.getId(), false)
                        .toLegacyRequest());
                out.flush();
                FileEditorManager editors = FileEditorManager.getInstance(project);
                waitFor(() -> editors.getSelectedLine() == 11);
                assertEquals("Main.java", editors.getSelectedFile().getName());

                // a snapshot file opened in the editor is handed to the profiler
                File snapshot = Files.writeString(dir.resolve("run.jps"), "").toFile();
                editors.openFile(new VirtualFile(snapshot), true);
                assertEquals(snapshot, ((LoadSnapshotRequest) in.readObject()).getSnapshotFile());
            }

            // a run without JDK: no JVM, so the runner adds no agent
            JavaParameters noJdk = new JavaParameters();
            runner.prepareParameters(project, noJdk, settings, false);
            assertEquals(0, noJdk.getVMParametersList().getArray().length);
        } finally {
            properties.delete();
        }
    }

    /** A class demo.Main in the given source file whose method run() starts on the given (0-based) line. */
    private static PsiClass demoClass(Project project, File source, int line) {
        MethodSignature noParameters = proxy(MethodSignature.class, (name, a) -> name.equals("getParameterTypes") ? new PsiType[0] : null);
        PsiMethod run = proxy(PsiMethod.class, (name, a) -> switch (name) {
            case "getName" -> "run";
            case "isConstructor" -> false;
            case "getSignature" -> noParameters;
            case "canNavigate" -> true;
            case "navigate" -> FileEditorManager.getInstance(project).openFileAtLine(new VirtualFile(source), line);
            default -> null;
        });
        return proxy(PsiClass.class, (name, a) -> switch (name) {
            case "getQualifiedName" -> "demo.Main";
            case "getLanguage" -> new Language("JAVA") {
            };
            case "getProject" -> project;
            case "findMethodsByName" -> a[0].equals("run") ? new PsiMethod[] {run} : new PsiMethod[0];
            default -> null;
        });
    }

    private interface Answer {
        Object answer(String method, Object[] args);
    }

    private static <T> T proxy(Class<T> type, Answer answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (p, method, a) -> switch (method.getName()) {
                    case "toString" -> type.getSimpleName();
                    case "hashCode" -> System.identityHashCode(p);
                    case "equals" -> p == a[0];
                    default -> answer.answer(method.getName(), a);
                }));
    }

    private static Socket connect(int port) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return new Socket(InetAddress.getLoopbackAddress(), port);
            } catch (IOException e) {
                if (i > 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    private static List<String> waitForLines(Path file) throws Exception {
        waitFor(() -> Files.exists(file) && Files.size(file) > 0);
        Thread.sleep(100);
        return Files.readAllLines(file);
    }

    private interface Condition {
        boolean holds() throws Exception;
    }

    private static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(100);
        }
    }

    private record Jdk(String home) implements Sdk {
        public String getName() {
            return "jdk";
        }

        public String getHomePath() {
            return home;
        }

        public String getVersionString() {
            return System.getProperty("java.version");
        }

        public SdkTypeId getSdkType() {
            return new JavaSdk();
        }
    }

    private static final class JavaSdk implements SdkTypeId, JavaSdkType {
        public String getName() {
            return "JavaSDK";
        }

        public String getBinPath(Sdk sdk) {
            return sdk.getHomePath() + File.separator + "bin";
        }
    }

    private static final class DemoProject implements Project {
        private final MessageBus messageBus = new MessageBus();

        public String getName() {
            return "demo";
        }

        public String getBasePath() {
            return null;
        }

        public String getLocationHash() {
            return "demo-1";
        }

        public boolean isDisposed() {
            return false;
        }

        public MessageBus getMessageBus() {
            return messageBus;
        }
    }
}

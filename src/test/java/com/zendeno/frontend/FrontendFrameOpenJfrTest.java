package com.zendeno.frontend;

import com.welneria.framework.gui.navtree.ViewSelector;
import com.zendeno.frontend.views.CpuView;
import com.zendeno.session.ConfigStore;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import jdk.jfr.Recording;
import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordedFrame;
import jdk.jfr.consumer.RecordingFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * The main window, created as FrontendApplication creates it after its licence gate, is handed a
 * JFR recording made by this test, through OpenFileTask (startUi, FrontendFrame.openFile) as the
 * program opens a file given on its command line. This version of the main window reads ZendeNo
 * snapshots, HPROF and PHD dumps only (FileFormat, CommunicationFactory, FileChooserUtils): a JFR
 * recording gets the frame's own message and no session is opened. Needs a display (the build
 * runs the tests under xvfb-run).
 */
class FrontendFrameOpenJfrTest {

    private static final String NOT_A_SNAPSHOT = "The selected snapshot file does not have a valid file format.";

    private static volatile long busySink;

    @TempDir
    Path tmp;

    private final List<String> messages = new CopyOnWriteArrayList<>();
    private Thread dialogCloser;
    private String oldHome;
    private String oldTestMode;

    @BeforeEach
    void setUp() throws IOException {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the main window needs a display (run under xvfb-run)");
        oldHome = System.getProperty("user.home");
        oldTestMode = System.getProperty(FrontendApplication.TEST_MODE_PROPERTY);
        System.setProperty("user.home", Files.createDirectories(tmp.resolve("home")).toString());
        System.setProperty(FrontendApplication.TEST_MODE_PROPERTY, "true");
        // A user pressing OK on each message the program shows (the development layout's
        // "not intended for the platform" warning, then the file's message).
        dialogCloser = new Thread(this::closeMessages, "test-dialog-closer");
        dialogCloser.setDaemon(true);
        dialogCloser.start();
    }

    @AfterEach
    void tearDown() throws Exception {
        if (dialogCloser != null) {
            dialogCloser.interrupt();
        }
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        });
        restore("user.home", oldHome);
        restore(FrontendApplication.TEST_MODE_PROPERTY, oldTestMode);
    }

    @Test
    void jfrRecordingGetsTheFramesOwnMessageAndNoSession() throws Exception {
        File jfr = recordBusyMethod(tmp.resolve("busy.jfr"));

        FrontendApplication application = startAsTheProgramDoes();
        FrontendFrame[] frame = {null};
        SwingUtilities.invokeAndWait(new CreateViewTask(application, frame));
        assertNotNull(frame[0]);
        String titleBefore = frame[0].getWindowHandle().getTitle();

        SwingUtilities.invokeAndWait(new OpenFileTask(application, jfr, frame[0]));

        assertTrue(messages.contains(NOT_A_SNAPSHOT), "messages shown: " + messages);
        assertNull(frame[0].getSession2());
        assertFalse(frame[0].getSessionControl().isRunning());
        assertEquals(titleBefore, frame[0].getWindowHandle().getTitle());

        // the CPU views, chosen in the navigator, have no data to show and ask for a session
        String[] cpuStatus = {null};
        SwingUtilities.invokeAndWait(() -> {
            ViewSelector navigator = frame[0].getSessionView().getNavigator();
            navigator.selectByClass(CpuView.class);
            cpuStatus[0] = findShowingLabelText((Container) navigator.getItemByClass(CpuView.class).getComponent());
        });
        assertEquals("Please open a profiling session to view data", cpuStatus[0]);
    }

    /**
     * FrontendApplication.main's instance and startApplication's FrontendStartTask (paths, error
     * log, look and feel); the licence check that follows in startApplication is not called here.
     */
    private FrontendApplication startAsTheProgramDoes() throws Exception {
        if (FrontendApplication.getInstance() == null) {
            Constructor<FrontendApplication> constructor = FrontendApplication.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            FrontendApplication.INSTANCE = constructor.newInstance();
            PrintStream err = System.err;
            try {
                SwingUtilities.invokeAndWait(new FrontendStartTask(FrontendApplication.INSTANCE));
            } finally {
                // the development layout sends System.err to a log file in java.io.tmpdir
                System.setErr(err);
            }
        }
        File installDir = FrontendApplication.getInstance().getInstallDir();
        if (!new File(installDir, "../config").isDirectory() && !new File(installDir, "../../config").isDirectory()) {
            // ConfigStore reads <install>/../config; give it one when the build has none
            File install = Files.createDirectories(tmp.resolve("install/classes")).toFile();
            Files.createDirectories(tmp.resolve("install/config"));
            ConfigStore.setConfigDirectory(install);
        }
        return FrontendApplication.getInstance();
    }

    private static File recordBusyMethod(Path file) throws Exception {
        try (Recording recording = new Recording()) {
            recording.enable("jdk.ExecutionSample").withPeriod(Duration.ofMillis(10));
            recording.enable("jdk.ObjectAllocationSample");
            recording.start();
            Thread worker = new Thread(() -> {
                long end = System.nanoTime() + 1_500_000_000L;
                long sink = 0;
                while (System.nanoTime() < end) {
                    sink += busyRecordedMethod(200_000);
                }
                busySink = sink;
            }, "jfr-busy-thread");
            worker.start();
            worker.join();
            recording.stop();
            recording.dump(file);
        }
        assertTrue(hasSampleOf(file, "busyRecordedMethod"), "the recording holds samples of the busy method");
        byte[] head = new byte[4];
        try (InputStream in = Files.newInputStream(file)) {
            assertEquals(4, in.read(head));
        }
        assertArrayEquals(new byte[] {'F', 'L', 'R', 0}, head);
        return file.toFile();
    }

    static long busyRecordedMethod(int n) {
        long s = 0;
        for (int i = 0; i < n; i++) {
            s += (i * 31L) ^ (s >>> 3);
        }
        return s;
    }

    private static boolean hasSampleOf(Path file, String method) throws IOException {
        for (RecordedEvent event : RecordingFile.readAllEvents(file)) {
            if (event.getEventType().getName().equals("jdk.ExecutionSample") && event.getStackTrace() != null) {
                for (RecordedFrame frame : event.getStackTrace().getFrames()) {
                    if (method.equals(frame.getMethod().getName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void closeMessages() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog dialog && dialog.isShowing()) {
                    JOptionPane pane = findOptionPane(dialog.getContentPane());
                    if (pane != null && pane.getValue() == JOptionPane.UNINITIALIZED_VALUE) {
                        messages.add(String.valueOf(pane.getMessage()));
                        SwingUtilities.invokeLater(() -> {
                            pane.setValue(JOptionPane.OK_OPTION);
                            dialog.setVisible(false);
                        });
                    }
                }
            }
        }
    }

    private static String findShowingLabelText(Container container) {
        for (Component component : container.getComponents()) {
            if (component instanceof JLabel label && label.isShowing() && label.getText() != null && !label.getText().isBlank()) {
                return label.getText();
            }
            if (component instanceof Container child && component.isVisible()) {
                String text = findShowingLabelText(child);
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }

    private static JOptionPane findOptionPane(Container container) {
        for (Component component : container.getComponents()) {
            if (component instanceof JOptionPane pane) {
                return pane;
            }
            if (component instanceof Container child) {
                JOptionPane pane = findOptionPane(child);
                if (pane != null) {
                    return pane;
                }
            }
        }
        return null;
    }

    private static void restore(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }
}

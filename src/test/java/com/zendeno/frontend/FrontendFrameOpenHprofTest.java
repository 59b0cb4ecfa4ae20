package com.zendeno.frontend;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.zendeno.core.comm.FileFormat;
import com.zendeno.core.comm.response.HeapDumpSetData;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.frontend.views.HeapWalkerView;
import com.zendeno.session.ConfigStore;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * The main window, created as FrontendApplication creates it after its licence gate, opens an HPROF
 * heap dump of this JVM through OpenFileTask (startUi, FrontendFrame.openFile). A heap dump's load
 * response is made in this process and carries no protocol version: it must not get the "cannot be
 * opened with this version" message, the opening's progress dialog must close, and the connection
 * must still answer afterwards (the heap walker's object set of the dump). Needs a display.
 */
class FrontendFrameOpenHprofTest {

    /** Held while the dump is written, so the dump has objects of a class of this test. */
    static final Map<String, List<Held>> HELD = new HashMap<>();

    static final class Held {
        final long[] values = new long[8];
    }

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
        HELD.clear();
    }

    @Test
    void hprofDumpOpensAndTheHeapWalkerGetsItsObjectSet() throws Exception {
        File dump = dumpHeap(tmp.resolve("test.hprof"));
        assertEquals(FileFormat.HPROF, FileFormat.detect(dump));

        FrontendApplication application = startAsTheProgramDoes();
        FrontendFrame[] frame = {null};
        SwingUtilities.invokeAndWait(new CreateViewTask(application, frame));
        assertNotNull(frame[0]);

        // returns when the modal "Opening snapshot ..." dialog has been closed
        SwingUtilities.invokeAndWait(new OpenFileTask(application, dump, frame[0]));

        ProfilingSessionController control = frame[0].getSessionControl();
        assertTrue(control.isRunning(), "messages shown: " + messages);
        assertEquals(FileFormat.HPROF, control.getFileFormat());
        assertFalse(control.isProgressVisible());
        assertTrue(messages.stream().noneMatch(m -> m.startsWith("Sorry, this snapshot cannot be opened")), "messages shown: " + messages);
        assertEquals("test.hprof - " + FrontendApplication.FULL_PRODUCT_NAME, frame[0].getWindowHandle().getTitle());

        // the heap walker's snapshot request is answered from the loaded dump
        com.zendeno.frontend.views.heapwalker.HeapWalkerView[] heapWalker = {null};
        SwingUtilities.invokeAndWait(() -> {
            HeapWalkerView section = (HeapWalkerView) frame[0].getSessionView().findSection(HeapWalkerView.class);
            heapWalker[0] = section.getHeapWalker();
            heapWalker[0].takeHeapDump();
        });
        HeapDumpSetData[] set = {null};
        for (int i = 0; i < 120 && set[0] == null; i++) {
            Thread.sleep(500);
            SwingUtilities.invokeAndWait(() -> set[0] = heapWalker[0].getCurrentObjectSet());
        }
        assertNotNull(set[0], "no object set from the heap dump; messages shown: " + messages);
        assertTrue(set[0].getInstanceCount() > 1000, "instances: " + set[0].getInstanceCount());

        // the classes view names the instance classes from the snapshot view's class map
        boolean[] named = {false};
        SwingUtilities.invokeAndWait(() -> named[0] = frame[0].getSessionView().getIndex().values().stream()
                .anyMatch(c -> Held.class.getName().equals(((HeapClassData) c).getClassName())));
        assertTrue(named[0], "class " + Held.class.getName() + " not in the snapshot view's class map");
    }

    private static File dumpHeap(Path file) throws IOException {
        List<Held> list = new ArrayList<>();
        for (int i = 0; i < 1000; i++) {
            list.add(new Held());
        }
        HELD.put("held", list);
        HotSpotDiagnosticMXBean bean = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
        bean.dumpHeap(file.toString(), true);
        return file.toFile();
    }

    /**
     * FrontendApplication.main's instance and startApplication's FrontendStartTask; the licence
     * check that follows in startApplication is not called here.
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
                System.setErr(err);
            }
        }
        File installDir = FrontendApplication.getInstance().getInstallDir();
        if (!new File(installDir, "../config").isDirectory() && !new File(installDir, "../../config").isDirectory()) {
            File install = Files.createDirectories(tmp.resolve("install/classes")).toFile();
            Files.createDirectories(tmp.resolve("install/config"));
            ConfigStore.setConfigDirectory(install);
        }
        return FrontendApplication.getInstance();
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

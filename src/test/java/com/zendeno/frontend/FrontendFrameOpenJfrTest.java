package com.zendeno.frontend;

import com.welneria.framework.gui.navtree.ViewSelector;
import com.zendeno.frontend.views.CpuView;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import jdk.jfr.Recording;
import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordedFrame;
import jdk.jfr.consumer.RecordingFile;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The main window, created as FrontendApplication creates it after its licence gate, is handed a
 * JFR recording made by this test, through OpenFileTask (startUi, FrontendFrame.openFile) as the
 * program opens a file given on its command line. This version of the main window reads ZendeNo
 * snapshots, HPROF and PHD dumps only (FileFormat, CommunicationFactory, FileChooserUtils): a JFR
 * recording gets the frame's own message and no session is opened. Needs a display (the build
 * runs the tests under xvfb-run).
 */
class FrontendFrameOpenJfrTest extends MainWindowTestBase {

    private static final String NOT_A_SNAPSHOT = "The selected snapshot file does not have a valid file format.";

    private static volatile long busySink;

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

}

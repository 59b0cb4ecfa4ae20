package com.zendeno.frontend;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.zendeno.core.comm.FileFormat;
import com.zendeno.core.comm.response.HeapDumpSetData;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.frontend.views.HeapWalkerView;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The main window, created as FrontendApplication creates it after its licence gate, opens an HPROF
 * heap dump of this JVM through OpenFileTask (startUi, FrontendFrame.openFile). A heap dump's load
 * response is made in this process and carries no protocol version: it must not get the "cannot be
 * opened with this version" message, the opening's progress dialog must close, and the connection
 * must still answer afterwards (the heap walker's object set of the dump). Needs a display.
 */
class FrontendFrameOpenHprofTest extends MainWindowTestBase {

    /** Held while the dump is written, so the dump has objects of a class of this test. */
    static final Map<String, List<Held>> HELD = new HashMap<>();

    static final class Held {
        final long[] values = new long[8];
    }

    @AfterEach
    void releaseHeld() {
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

        // the heap walker asks for the loaded dump by itself (nothing pressed) and is answered from it
        com.zendeno.frontend.views.heapwalker.HeapWalkerView[] heapWalker = {null};
        SwingUtilities.invokeAndWait(() -> {
            HeapWalkerView section = (HeapWalkerView) frame[0].getSessionView().findSection(HeapWalkerView.class);
            heapWalker[0] = section.getHeapWalker();
        });
        HeapDumpSetData[] set = {null};
        for (int i = 0; i < 120 && set[0] == null; i++) {
            Thread.sleep(500);
            SwingUtilities.invokeAndWait(() -> set[0] = heapWalker[0].getCurrentObjectSet());
        }
        assertNotNull(set[0], "no object set from the heap dump; messages shown: " + messages);
        assertTrue(set[0].getInstanceCount() > 1000, "instances: " + set[0].getInstanceCount());
        assertTrue(heapWalker[0].isAnalyzing(), "the object set is not shown as the heap walker's snapshot");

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
}

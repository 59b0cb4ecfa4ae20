package com.zendeno.frontend;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.zendeno.integrations.netbeans.bridge.windows.ProfilingWindow;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The NetBeans plug-in's embedded profiler window, as its snapshot callback opens it
 * (FrontendCallbacks.openSnapshotFile): the main window's view in a TopComponent, opened through the
 * IDE's window manager (here NetBeans' own default one), with a heap dump loaded. Needs a display.
 */
class NetBeansProfilingWindowTest extends MainWindowTestBase {

    @Test
    void snapshotOpensInTheEmbeddedWindow() throws Exception {
        File dump = tmp.resolve("test.hprof").toFile();
        ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(dump.getPath(), true);
        startAsTheProgramDoes();

        ProfilingWindow[] window = {null};
        // returns when the modal "Opening snapshot ..." dialog has been closed
        SwingUtilities.invokeAndWait(() -> {
            window[0] = new ProfilingWindow();
            window[0].openFile(dump);
        });

        SwingUtilities.invokeAndWait(() -> {
            assertTrue(window[0].isOpened(), "messages shown: " + messages);
            assertEquals("test.hprof - " + FrontendApplication.FULL_PRODUCT_NAME, window[0].getName());
            assertTrue(Arrays.stream(window[0].getComponents()).anyMatch(c -> c instanceof SnapshotView && c.isShowing()));
            assertTrue(Arrays.stream(window[0].getComponents()).anyMatch(c -> c instanceof StatusBar));
        });
    }
}

package com.zendeno.frontend;

import com.sun.management.HotSpotDiagnosticMXBean;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * jpexport (launcher 066) on a heap dump this JVM writes. The program is run in its own JVM the way
 * FrontendExportApplication.main runs it, with startApplication's steps after its licence check
 * (the check itself is not called): the frame opens the dump, then exports the view into a file.
 * A dump holds no CPU data, so the call tree page holds the view's header and settings only. Needs a
 * display (the build runs the tests under xvfb-run).
 */
class FrontendExportTest
{
    @TempDir
    Path dir;

    @Test
    void exportsTheCallTreeOfAHeapDumpAsHtml() throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the export builds the main window (run under xvfb-run)");
        File dump = dir.resolve("app.hprof").toFile();
        ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(dump.getPath(), true);
        Path html = dir.resolve("out/calltree.html");
        Path csv = dir.resolve("out/hotspots.csv");
        Path allocTree = dir.resolve("out/alloctree.xml");
        Path allocHotSpots = dir.resolve("out/allochotspots.csv");
        Files.createDirectories(html.getParent());

        List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElse("java")));
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
                .filter(a -> a.startsWith("--add-")).toList());
        command.addAll(List.of("-Duser.home=" + Files.createDirectories(dir.resolve("home")),
                "-cp", System.getProperty("java.class.path"), BehindTheGate.class.getName(),
                dump.getPath(), "CallTree", "-threadstatus=all", html.toString(), "HotSpots", csv.toString(),
                "AllocationTree", allocTree.toString(), "AllocationHotSpots", allocHotSpots.toString()));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        boolean ended = process.waitFor(120, TimeUnit.SECONDS);
        if (!ended) process.destroyForcibly().waitFor();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(ended, "hangs: " + output);
        assertEquals(0, process.exitValue(), output);
        assertTrue(output.contains("Exporting view CallTree to " + html), output);
        assertTrue(output.contains("Export completed successfully."), output);

        String page = Files.readString(html);
        assertTrue(page.contains("<title>Call Tree</title>"), page);
        assertTrue(page.contains("Thread status:&nbsp;</b></td> <td>All states"), page);
        // The hot spots get no reply from a dump: the view's empty tree is written, its header row only.
        assertEquals(List.of("\"Hot spot\",\"Inherent time\",\"Average Time\",\"Events\""), Files.readAllLines(csv));
        // Nor do the allocation views (a dump records no allocation sites): their settings and no nodes.
        assertTrue(Files.readString(allocTree).contains("<tree type=\"Allocation Call Tree\" viewMode=\"Tree\""), Files.readString(allocTree));
        assertEquals(List.of("\"Hot spot\",\"Allocated memory\",\"Allocations\""), Files.readAllLines(allocHotSpots));
    }

    /**
     * FrontendExportApplication.main (its instance, the arguments), then what startApplication does
     * once checkLicense has passed: FrontendStartTask, CreateViewTask, OpenFileTask. The loaded
     * snapshot starts the export (SnapshotView.startExport), which ends the JVM.
     */
    public static class BehindTheGate
    {
        public static void main(String[] args) throws Exception
        {
            FrontendExportApplication application = new FrontendExportApplication();
            Field instance = FrontendExportApplication.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, application);
            application.parseArguments(args);
            File snapshot = application.toSnapshotFile(args[0]);
            FrontendApplication frontend = FrontendApplication.getInstance();
            SwingUtilities.invokeAndWait(new FrontendStartTask(frontend));
            FrontendFrame[] frame = {null};
            SwingUtilities.invokeAndWait(new CreateViewTask(frontend, frame));
            frontend.addComponent(frame[0]);
            SwingUtilities.invokeLater(new OpenFileTask(frontend, snapshot, frame[0]));
        }
    }
}

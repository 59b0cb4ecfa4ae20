package com.zendeno.core.snapshot2;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.zendeno.core.analysis.params.heap.HeapDumpParameters;
import com.zendeno.core.analysis.request.heap.ClassesRequest;
import com.zendeno.core.analysis.results.HeapDumpResult;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.base.EventType;
import com.zendeno.core.base.TraceOptions;
import com.zendeno.core.comm.parameters.CpuRequestParameters;
import com.zendeno.core.config.SnapshotFormat;
import com.zendeno.core.mapping.ObfuscatorType;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.ClassData;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.snapshot.ItemListResult;
import com.zendeno.core.snapshot.SubtreeData;
import jdk.jfr.Recording;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.time.Duration;
import java.util.EnumSet;

import static org.junit.jupiter.api.Assertions.*;

class SnapshotLoadTest
{
    static volatile long sink;

    /** The objects the heap dump test counts. */
    static class SnapshotTestMarker { }

    static final SnapshotTestMarker[] MARKERS = new SnapshotTestMarker[321];

    static void spinInSnapshotTest(long nanos)
    {
        long end = System.nanoTime() + nanos;
        long x = 0;
        while (System.nanoTime() < end) {
            for (int i = 0; i < 1000; i++)
                x += i * 31L;
        }
        sink = x;
    }

    private static long samplesOf(CallTreeNode2 node, Snapshot snapshot, String methodName)
    {
        MethodDescriptor2 method = snapshot.getClassRegistry().findMethodDesc(node.getKey().getAddress());
        if (method != null && methodName.equals(method.getMethodName()))
            return node.getValue();
        long samples = 0;
        for (int i = 0; i < node.getChildCount(); i++)
            samples = Math.max(samples, samplesOf(node.getChild(i), snapshot, methodName));
        return samples;
    }

    @Test
    void aJfrRecordingLoadsThroughTheSnapshotAndAnswersTheCallTree(@TempDir Path dir) throws Exception
    {
        File file = dir.resolve("recording.jfr").toFile();
        try (Recording recording = new Recording()) {
            recording.enable("jdk.ExecutionSample").withPeriod(Duration.ofMillis(1));
            recording.start();
            Thread worker = new Thread(() -> spinInSnapshotTest(300_000_000L), "snapshot-test-worker");
            worker.start();
            worker.join();
            recording.stop();
            recording.dump(file.toPath());
        }

        // As the MCP server opens a snapshot file: all event types, no deobfuscation.
        Snapshot snapshot = Snapshot.open(file, new TraceOptions(31, null, EnumSet.allOf(EventType.class)), true,
                ObfuscatorType.NONE, null, null, null);
        try {
            assertEquals(SnapshotFormat.JFR, snapshot.getContents().getDumpFormat());
            assertTrue(snapshot.getDataAvailability().isCpuData());
            SubtreeData tree = (SubtreeData)snapshot.execute(CommandType.INVOCATION_TREE_UPDATE, new CpuRequestParameters<>());
            assertTrue(samplesOf(tree.getRootNode(), snapshot, "spinInSnapshotTest") > 0);
        }
        finally {
            snapshot.close();
        }
    }

    @Test
    void aHeapDumpLoadsThroughTheSnapshotAndAnswersItsClasses(@TempDir Path dir) throws Exception
    {
        for (int i = 0; i < MARKERS.length; i++)
            MARKERS[i] = new SnapshotTestMarker();
        File file = dir.resolve("heap.hprof").toFile();
        ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(file.getPath(), true);

        Snapshot snapshot = Snapshot.open(file, new TraceOptions(31, null, EnumSet.allOf(EventType.class)), true,
                ObfuscatorType.NONE, null, null, null);
        try {
            assertTrue(snapshot.hasHeapDump());
            HeapDumpResult totals = (HeapDumpResult)snapshot.execute(CommandType.HEAP_DUMP, new HeapDumpParameters(true, false, true, true, false));
            assertTrue(totals.getObjectCount() > MARKERS.length);
            ItemListResult classes = (ItemListResult)snapshot.execute(CommandType.HEAP_DUMP_DATA_CLASSES, new ClassesRequest(0, false));
            long markers = classes.getEntries().stream().filter(c -> SnapshotTestMarker.class.getName().equals(c.getName(null)))
                    .mapToLong(ClassData::getInstanceCount).sum();
            assertEquals(MARKERS.length, markers);
        }
        finally {
            snapshot.close();
        }
    }
}

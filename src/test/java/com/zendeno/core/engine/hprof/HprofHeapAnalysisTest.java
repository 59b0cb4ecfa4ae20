package com.zendeno.core.engine.hprof;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.zendeno.core.analysis.BaseConnection;
import com.zendeno.core.engine.AnalysisOptions;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.mapping.NoopSink;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class HprofHeapAnalysisTest
{
    /** The objects the test counts in the dump. */
    static class Marker { }

    static final Marker[] MARKERS = new Marker[1234];

    /** A file analysis has no agent to connect to. */
    static class FileSource extends BaseConnection
    {
        FileSource() { super(null, true); }
        protected boolean connectWithRetries() { return false; }
        protected void closeSocket() { }
        protected boolean isLocalLoopback() { return false; }
        public int getPort() { return 0; }
    }

    private static File dumpThisVm(Path dir) throws Exception
    {
        for (int i = 0; i < MARKERS.length; i++)
            MARKERS[i] = new Marker();
        File dump = dir.resolve("heap.hprof").toFile();
        ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(dump.getPath(), true);
        return dump;
    }

    private static long instances(HprofHeapAnalysis analysis, String className)
    {
        for (ClassRecord c : analysis.getClassDescs().values())
            if (c.getClassName().equals(className))
                return c.getFieldTable().getInstanceCount();
        return -1;
    }

    /** The default reference options; retained sizes need the product's native library. */
    private static AnalysisOptions options()
    {
        return new AnalysisOptions().setRetainedSizes(false);
    }

    @Test
    void countsTheInstancesOfAHeapDumpOfThisVm(@TempDir Path dir) throws Exception
    {
        File dump = dumpThisVm(dir);
        HprofHeapAnalysis analysis = new HprofHeapAnalysis(new FileSource(), false, options(), dump, new NoopSink(), false);

        assertEquals(MARKERS.length, instances(analysis, Marker.class.getName()));
        assertTrue(instances(analysis, "java.lang.String") > 1000, "many strings");
        assertTrue(analysis.getHeapItemCount() > MARKERS.length);
    }

    @Test
    void readsAStoredAnalysisBack(@TempDir Path dir) throws Exception
    {
        File dump = dumpThisVm(dir);
        HprofHeapAnalysis first = new HprofHeapAnalysis(new FileSource(), true, options(), dump, new NoopSink(), false);
        assertTrue(new File(dump.getPath() + ".analysis").exists(), "the analysis is kept next to the dump");
        HprofHeapAnalysis stored = new HprofHeapAnalysis(new FileSource(), true, options(), dump, new NoopSink(), false);

        assertEquals(first.getHeapItemCount(), stored.getHeapItemCount());
        assertEquals(MARKERS.length, instances(stored, Marker.class.getName()));
        assertEquals(instances(first, "java.lang.String"), instances(stored, "java.lang.String"));
    }
}

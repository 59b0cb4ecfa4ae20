package com.zendeno.core.comm.internal;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.zendeno.core.data2.CommandSession;
import com.zendeno.core.hprof.HprofReader;
import com.zendeno.core.telemetry.SnapshotOptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class OfflineLoadConnectorTest
{
    @Test
    void loadsAHeapDumpOfThisVmAsItsSession(@TempDir Path dir) throws Exception
    {
        File dump = dir.resolve("heap.hprof").toFile();
        ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(dump.getPath(), true);

        // option bit 0x20: the dump is not compressed
        OfflineLoadConnector connector = new OfflineLoadConnector(event -> { }, dump, 0x20,
                new SnapshotOptions(null, null), null);
        assertEquals(dump, connector.getSnapshotFile());
        assertTrue(connector.isSnapshotValid());

        // blocks until the loader thread has read the dump
        CommandSession session = connector.getSession();
        try {
            assertInstanceOf(HprofReader.class, session);
            assertEquals(dump, session.getFile());
            assertTrue(session.getIdSize() == 4 || session.getIdSize() == 8);
        } finally {
            if (session != null)
                session.dispose();
        }
    }
}

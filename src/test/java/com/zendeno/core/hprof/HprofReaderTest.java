package com.zendeno.core.hprof;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.Streamable;
import com.zendeno.core.comm.internal.AgentCommunication;
import com.zendeno.core.comm.message.IdRequest;
import com.zendeno.core.comm.message.Message;
import com.zendeno.core.comm.reply.ClassListReply;
import com.zendeno.core.comm.reply.EntryListReply;
import com.zendeno.core.data.ClassData;
import com.zendeno.core.util.collections2.LongIterator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class HprofReaderTest
{
    /** The heap query payloads the frontend sends; here only the snapshot index and the id matter. */
    static class SnapshotQuery extends Message implements Streamable
    {
        SnapshotQuery() { super(0); }
    }

    static class ReferrerQuery extends IdRequest implements Streamable
    {
        ReferrerQuery(long id) { super(0, id); }
    }

    @Test
    void readsAHeapDumpOfThisVm(@TempDir Path dir) throws Exception
    {
        File dump = dir.resolve("heap.hprof").toFile();
        ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(dump.getPath(), true);

        AgentCommunication offline = new AgentCommunication(event -> { }, true) {
            protected void initialize() {}
            protected boolean connect() { return false; }
            protected void closeStreams() {}
            protected boolean isAttachAllowed() { return false; }
        };
        HprofReader reader = new HprofReader(dump, offline, false, false);
        try {
            boolean string = false;
            for (ClassData c : reader.getClasses().values())
                string |= "java.lang.String".equals(c.toString());
            assertTrue(string, "java.lang.String among the classes");
            assertEquals(reader.getSize(), reader.getSnapshotAt(0).size());

            ClassListReply classes = (ClassListReply) reader.handleRequest(CommandType.HEAP_DUMP_DATA_CLASSES, new SnapshotQuery());
            assertFalse(classes.getEntries().isEmpty());

            // every object of a full dump is a root or is referred to by another object
            LongIterator ids = reader.getSnapshotAt(0).cursor();
            for (int i = 0; i < 500 && ids.hasNext(); i++) {
                long id = ids.next();
                EntryListReply refs = (EntryListReply) reader.handleRequest(CommandType.HEAP_DUMP_DATA_SINGLE_HEAPITEM_REFERENCES, new ReferrerQuery(id));
                assertFalse(refs.getEntries().isEmpty(), "no referrer for " + reader.describeObject(id));
            }
        } finally {
            reader.dispose();
        }
    }
}

package com.zendeno.core.heap.phd;

import com.zendeno.core.analysis.PhdSession;
import com.zendeno.core.engine.AnalysisOptions;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.mapping.NoopSink;
import com.zendeno.core.storage.StatefulTask;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.*;

class PhdHeapSnapshotTest
{
    /** Writes a small portable heap dump (version 6, 4-byte words, 2-byte address deltas). */
    static class PhdWriter
    {
        final DataOutputStream out;
        long cursor;

        PhdWriter(File file) throws IOException
        {
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            out.writeUTF("portable heap dump");
            out.writeInt(6);
            out.writeInt(4);
            out.writeByte(1);
            out.writeByte(4);
            out.writeUTF("JRE test");
            out.writeByte(2);
            out.writeByte(2);
        }

        void address(long a) throws IOException { out.writeShort((int) ((a - cursor) / 4)); cursor = a; }

        void refs(long... refs) throws IOException
        {
            out.writeInt(refs.length);
            for (long r : refs)
                out.writeShort((int) ((r - cursor) / 4));
        }

        void type(long a, String name, long superClass, long... refs) throws IOException
        {
            out.writeByte(6);
            out.writeByte((1 << 6) | (1 << 4));
            address(a);
            out.writeInt(16);
            out.writeInt((int) superClass);
            out.writeUTF(name);
            refs(refs);
        }

        void instance(long a, long type, long... refs) throws IOException
        {
            out.writeByte(4);
            out.writeByte((1 << 6) | (1 << 4));
            address(a);
            out.writeInt((int) type);
            refs(refs);
        }

        void close() throws IOException { out.writeByte(3); out.close(); }
    }

    @Test
    void readsADumpAndMakesUnreferencedObjectsRoots(@TempDir Path dir) throws Exception
    {
        File dump = dir.resolve("heap.phd").toFile();
        PhdWriter w = new PhdWriter(dump);
        w.type(0x1000, "java/lang/Object", 0);
        w.type(0x1100, "java/lang/Class", 0x1000);
        w.type(0x1200, "com/example/Foo;", 0x1000, 0x2000);
        w.instance(0x2000, 0x1200, 0x2010);   // item 3, held by the class
        w.instance(0x2010, 0x1200);           // item 4, held by item 3
        w.instance(0x2020, 0x1200, 0x2000);   // item 5, held by nothing
        w.instance(0x2030, 0x1200, 0x2040);   // items 6 and 7: a cycle nothing holds
        w.instance(0x2040, 0x1200, 0x2030);
        w.close();

        for (boolean stored : new boolean[] { false, true }) {
            PhdSession session = new PhdSession(null, false, dump, null, null, null, "phd", false, null, null);
            PhdHeapSnapshot snapshot = new PhdHeapSnapshot(session, true, new AnalysisOptions().setRetainedSizes(false),
                    dump, new NoopSink(), false);
            snapshot.waitForStage(StatefulTask.TaskStage.STORING);

            assertEquals(8, snapshot.getHeapItemCount(), "stored analysis: " + stored);
            long foos = -1;
            for (ClassRecord c : snapshot.getClassDescs().values())
                if (c.getClassName().equals("com.example.Foo"))
                    foos = c.getFieldTable().getInstanceCount();
            assertEquals(5, foos);

            Set<Integer> roots = new TreeSet<>();
            snapshot.getGcRootsFile().forEach(r -> roots.add(r.getIndex()));
            assertTrue(roots.containsAll(Set.of(0, 1, 2, 5)), roots.toString());
            assertFalse(roots.contains(3) || roots.contains(4), roots.toString());
            assertTrue(roots.contains(6) ^ roots.contains(7), "one root for the unreached cycle: " + roots);
        }
    }
}

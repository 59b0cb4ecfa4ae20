package com.zendeno.core.primitives;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;

import static org.junit.jupiter.api.Assertions.*;

class SpillableLongSetTest
{
    @Test
    void spillsToItsDirectoryAndReopensFromTheWrittenNumber(@TempDir File dir) throws Exception
    {
        SpillConfig config = new SpillConfig(8, 4, dir);
        SpillableLongSet set = LongSetFactory.create(config);
        for (long v = 1; v <= 10; v++) {
            set.add(v * 1_000_000_000_000L);
        }
        set.flush();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        set.writeTo(new DataOutputStream(bytes));
        set.close();
        assertEquals(1, dir.listFiles().length, "the fifth element moves the set into one data file");

        SpillableLongSet reopened = LongSetFactory.readFrom(config, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(10, reopened.size());
        for (long v = 1; v <= 10; v++) {
            assertTrue(reopened.contains(v * 1_000_000_000_000L));
        }
        reopened.close();
    }

    @Test
    void aSetBelowItsLimitIsWrittenInline(@TempDir File dir) throws Exception
    {
        SpillConfig config = new SpillConfig(8, 4, dir);
        SpillableLongSet set = LongSetFactory.create(config);
        set.add(7);
        set.add(-3);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        set.writeTo(new DataOutputStream(bytes));

        SpillableLongSet read = LongSetFactory.readFrom(config, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(2, read.size());
        assertTrue(read.contains(7) && read.contains(-3));
        assertEquals(0, dir.listFiles().length);
    }
}

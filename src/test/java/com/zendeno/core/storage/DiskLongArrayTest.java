package com.zendeno.core.storage;

import com.zendeno.core.data.util.EntryCursor;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class DiskLongArrayTest
{
    @Test
    void appendsAcrossClosesAndCompactsRemovedEntries() throws Exception
    {
        DiskLongArray array = new DiskLongArray(8, 10);
        try {
            for (long i = 1; i <= 5; i++) array.append(i);
            array.close();
            for (long i = 1; i <= 13; i++) array.append(i * 1_000_000_000_000L);
            array.close();
            array.append(14);

            EntryCursor cursor = array.iterator();
            while (cursor.hasNext()) {
                long item = cursor.next();
                if (item == 1 || item == 7_000_000_000_000L || item == 14) cursor.remove();
            }
            assertEquals(16, array.size());

            List<Long> kept = new ArrayList<>();
            EntryCursor again = array.iterator();
            while (again.hasNext()) kept.add(again.next());
            assertEquals(16, kept.size());
            assertEquals(List.of(2L, 3L, 4L, 5L, 1_000_000_000_000L), kept.subList(0, 5));
            assertFalse(kept.contains(7_000_000_000_000L));
            assertEquals(13_000_000_000_000L, kept.get(15));
        } finally {
            array.deleteFile();
        }
    }
}

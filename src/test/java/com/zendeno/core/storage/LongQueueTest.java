package com.zendeno.core.storage;

import com.zendeno.core.data.structures.IntIterator;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class LongQueueTest
{
    @Test
    void queuesShareGrowingChainAndRemoveInPlace() throws Exception
    {
        PagedChain store = new PagedChain(8, 100, 10, null);
        try {
            LongQueue q = new LongQueue(store);
            LongQueue q2 = new LongQueue(store);
            for (int i = 1; i < 1000; i++) {
                q.add(i);
                q2.add(i * 2L);
            }
            assertFalse(q.add(0));

            IntIterator it = q.iterator();
            int seen = 0;
            while (it.hasNext()) {
                long x = it.next();
                seen++;
                if (x % 3 == 0) it.removeCurrent();
            }
            assertEquals(999, seen);
            assertEquals(666, q.size());

            List<Long> kept = new ArrayList<>();
            it = q.iterator();
            while (it.hasNext()) kept.add(it.next());
            assertEquals(666, kept.size());
            assertFalse(kept.contains(3L));
            assertTrue(kept.contains(998L));

            long sum = 0;
            int count = 0;
            it = q2.iterator();
            while (it.hasNext()) {
                sum += it.next();
                count++;
            }
            assertEquals(999, count);
            assertEquals(999L * 1000, sum);
        } finally {
            store.close();
        }
    }
}

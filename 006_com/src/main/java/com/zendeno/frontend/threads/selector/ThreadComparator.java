/*
 * Orders ThreadInfo2 rows by thread name and then by thread id, so two threads named worker with
 * ids 7 and 3 sort as 3, then 7. An argument of any other type fails with ClassCastException.
 */
package com.zendeno.frontend.threads.selector;

import com.zendeno.core.model.ThreadInfo2;

import java.util.Comparator;

class ThreadComparator implements Comparator {

    public int compareThreads(ThreadInfo2 ti1, ThreadInfo2 ti2) {
        int byName = ti1.getThreadName().compareTo(ti2.getThreadName());
        return byName != 0 ? byName : Long.compare(ti1.getThreadId(), ti2.getThreadId());
    }

    @Override
    public int compare(Object ti1, Object ti2) {
        return compareThreads((ThreadInfo2) ti1, (ThreadInfo2) ti2);
    }
}

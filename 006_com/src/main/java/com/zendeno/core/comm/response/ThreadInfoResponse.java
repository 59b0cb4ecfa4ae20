/*
 * Reads a set of ThreadInfo2 entries followed by bookmarks. It can also rebase the times of every
 * thread it holds.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.core.model.Bookmark;
import com.zendeno.core.model.ThreadInfo2;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ThreadInfoResponse extends ProfilingData {

    /**
     * A set, so threads equal under ThreadInfo2's equals are kept once; read adds to whatever
     * it already holds.
     */
    private Set threads = new HashSet();
    private Bookmark[] data;


    public Set getThreads() {
        return threads;
    }


    @Override
    public void read(DataReader reader, int serialVersionId) throws IOException {
        super.read(reader, serialVersionId);
        // Each thread is preceded by a byte equal to 1, and any other byte value ends the list.
        // Bookmarks then follow, read by the shared SessionStatusMessage method.
        while (reader.readByte() == 1) {
            ThreadInfo2 ti = new ThreadInfo2();
            ti.read(reader, serialVersionId);
            threads.add(ti);
        }
        data = SessionStatusMessage.readBookmarks(reader, serialVersionId);
    }


    public Bookmark[] getData() {
        return data;
    }


    @Override
    public boolean isBlocking() {
        return true;
    }


    @Override
    public boolean isCacheable() {
        return true;
    }


    /**
     * Calls rebaseTimes on every thread currently in the set, including threads added by earlier
     * reads. How the times change is decided by ThreadInfo2.
     */
    public void rebaseTimes(long nanoTime) {
        for (Iterator iterator = threads.iterator(); iterator.hasNext();) {
            ThreadInfo2 threadInfo2 = (ThreadInfo2) iterator.next();
            threadInfo2.rebaseTimes(nanoTime);
        }

    }
}

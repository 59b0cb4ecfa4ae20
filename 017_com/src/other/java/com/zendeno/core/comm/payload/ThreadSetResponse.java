/*
 * Reads thread records, each preceded by a marker byte of 1, into a hash set of ThreadInfo, then
 * reads bookmarks through BookmarkReader. applyToThreads later stamps a receive time on every
 * collected record.
 */
package com.zendeno.core.comm.payload;

import com.zendeno.api.platform.structures.ThreadInfo;
import com.zendeno.core.comm.PacketReader;
import com.zendeno.core.model.Bookmark;
import com.zendeno.core.model.ThreadRecord;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class ThreadSetResponse extends BaseResponse {
    private Set<ThreadInfo> threads;
    private Bookmark[] bookmarks;

    {
        threads = new HashSet<ThreadInfo>();
    }

    public Set<ThreadInfo> getThreads() {
        return threads;
    }

    @Override
    public void readFrom(PacketReader reader) throws IOException {
        super.readFrom(reader);
        while (reader.readByte() == 1) {
            ThreadRecord threadRecord = new ThreadRecord();
            threadRecord.readFrom(reader);
            // Only ThreadRecord instances are added here, which the cast in applyToThreads relies
            // on.
            threads.add(threadRecord);
        }
        bookmarks = BookmarkReader.readBookmarks(reader);
    }

    public Bookmark[] getRecords() {
        return bookmarks;
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    public boolean isComposite() {
        return true;
    }

    /**
     * Sets the given time as the value of each thread record read so far, so it has an effect only
     * after readFrom.
     */
    public void applyToThreads(long receiveTime) {
        for (ThreadInfo threadInfo : threads) {
            ((ThreadRecord) threadInfo).setValue(receiveTime);
        }
    }
}

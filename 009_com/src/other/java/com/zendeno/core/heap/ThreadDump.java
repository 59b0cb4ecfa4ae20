/*
 * Holds one thread's id, status and stack frames, optionally with its thread record, and
 * serializes them to a binary stream. write emits the id, the status id, the frame count and each
 * frame, and read consumes the same order into a fresh frame list, so the two must stay in step.
 * The thread record is never written, so after read, resolveThread has to look the id up through a
 * BlockResolver. VirtualThreadDump shares one frame list across a group of virtual threads and
 * later receives an id and a generated record.
 */
package com.zendeno.core.heap;

import com.zendeno.core.io.IdMapper;
import com.zendeno.core.io.model.threads.ThreadRecord;
import com.zendeno.core.model.ThreadStatus2;
import com.zendeno.core.source.BlockResolver;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ThreadDump
{
    protected long threadId;
    protected com.zendeno.core.model.ThreadRecord threadDesc;
    private ThreadStatus2 status;
    private List<MethodInfo> stackFrames;


    public ThreadDump(long threadId, ThreadStatus2 status, ArrayList<MethodInfo> stackFrames)
    {
        this.threadId = threadId;
        this.status = status;
        this.stackFrames = stackFrames;
    }

    public ThreadDump(com.zendeno.core.model.ThreadRecord threadSnapshot, ThreadStatus2 status, ArrayList<MethodInfo> stackFrames)
    {
        threadId = threadSnapshot.getThreadId();
        threadDesc = threadSnapshot;
        this.status = status;
        this.stackFrames = stackFrames;
    }

    /**
     * Intended for read. The fields stay null until read fills them, so write before then fails.
     */
    public ThreadDump() {}

    public ThreadStatus2 getStatus()
    {
        return status;
    }

    public long getThreadId()
    {
        return threadId;
    }

    public com.zendeno.core.model.ThreadRecord resolveThread(BlockResolver blockResolver)
    {
        // A record from the constructor or from bindThreadId takes priority. Otherwise
        // blockResolver must be non-null.
        return threadDesc != null? threadDesc: blockResolver.resolveBlock(threadId);
    }

    public List<MethodInfo> getFrames()
    {
        return stackFrames;
    }

    public void write(DataOutput os, boolean writeMethodInfos) throws IOException
    {
        os.writeLong(threadId);
        os.writeInt(status.getId());
        os.writeInt(stackFrames.size());
        for(MethodInfo sf : stackFrames)
            sf.write(os, writeMethodInfos);
    }

    public void read(DataInput is, IdMapper idMapper, int fileVersion) throws IOException
    {
        threadId = is.readLong();
        // Ids from streams with fileVersion below 66 are passed through idMapper. Newer ids are
        // used as read. Each frame receives the same mapper and version.
        if(fileVersion < 66)
            threadId = idMapper.mapId(threadId);
        status = ThreadStatus2.fromId(is.readInt());
        int stackFrameCount = is.readInt();
        stackFrames = new ArrayList<MethodInfo>(stackFrameCount);
        for(int i = 0; i < stackFrameCount; i++)
        {
            MethodInfo sf = new MethodInfo();
            sf.read(is, idMapper, fileVersion);
            stackFrames.add(sf);
        }
    }

    @Override
    public String toString()
    {
        return "SingleThreadDump{" +
                "threadId=" + threadId +
                ", threadDesc=" + threadDesc +
                ", status=" + status +
                '}';
    }

    public static class VirtualThreadDump extends ThreadDump
    {
        private int threadCount = 0;

        public VirtualThreadDump(ArrayList<MethodInfo> stackFrames)
        {
            // Starts with id 0 and DEAD status. bindThreadId later sets the id, but nothing here
            // changes the status.
            super(0L, ThreadStatus2.DEAD, stackFrames);
        }

        public void increment()
        {
            ++threadCount;
        }

        /**
         * Call this after every increment, because the count is fixed into the name at this point:
         * 1 gives "one virtual thread" and 3 gives "3 virtual threads". The stored record is what
         * resolveThread returns afterwards.
         */
        public com.zendeno.core.model.ThreadRecord bindThreadId(long threadId)
        {
            this.threadId = threadId;
            String nameLabel = threadCount == 1 ? "one virtual thread" : threadCount + " virtual threads";
            threadDesc = new ThreadRecord(threadId, nameLabel, "VirtualThreads", -1);
            return threadDesc;
        }

    }
}

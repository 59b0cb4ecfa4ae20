/*
 * Holds one thread's stack snapshot: its id, a ThreadStatus2 and its frame locations. write emits
 * a long id, an int status id, an int frame count and then each frame, and read consumes the same
 * sequence. A thread record may be supplied up front; otherwise resolveThreadDesc looks it up by
 * id. The nested virtual-thread variant starts with id 0, counts added threads and later receives
 * an id with a synthesized record.
 */
package com.zendeno.core.heap2;

import com.zendeno.core.engine.ReadContext;
import com.zendeno.core.hprof.heap.ThreadEntry;
import com.zendeno.core.profile.ThreadSource;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ThreadDump2 {
    protected long threadId;
    protected ThreadRecord threadDesc;
    private ThreadStatus2 status;
    private List<FrameLocation> frames;

    public ThreadDump2(long threadId, ThreadStatus2 status, ArrayList<FrameLocation> frames) {
        this.threadId = threadId;
        this.status = status;
        this.frames = frames;
    }

    public ThreadDump2(ThreadRecord threadDesc, ThreadStatus2 status, ArrayList<FrameLocation> frames) {
        this.threadId = threadDesc.getThreadId();
        this.threadDesc = threadDesc;
        this.status = status;
        this.frames = frames;
    }

    public ThreadDump2() {
    }

    public ThreadStatus2 getStatus() {
        return status;
    }

    public long getThreadId() {
        return threadId;
    }

    /**
     * A record passed to the constructor or set by buildVirtualDesc takes precedence; read does
     * not set it, so a dump built empty and then read needs a non-null threads source.
     */
    public ThreadRecord resolveThreadDesc(ThreadSource threads) {
        if (threadDesc != null) {
            return threadDesc;
        } else {
            return threads.getThread(threadId);
        }
    }

    public List<FrameLocation> getFrames() {
        return frames;
    }

    /**
     * status and frames must be non-null, so a dump from the no-argument constructor needs read
     * first; threadDesc is not written.
     */
    public void write(DataOutput dataOutput, boolean trim) throws IOException {
        dataOutput.writeLong(threadId);
        dataOutput.writeInt(status.getId());
        dataOutput.writeInt(frames.size());
        for (FrameLocation f: frames) {
            f.writeTo(dataOutput, trim);
        }
    }

    public void read(DataInput dataInput, ReadContext site, int version) throws IOException {
        threadId = dataInput.readLong();
        // older formats stored ids that still need translating
        if (version < 66) {
            threadId = site.translateId(threadId);
        }
        // The frame count presizes the list, and each frame then reads itself with the same
        // context and version.
        status = ThreadStatus2.fromId(dataInput.readInt());
        int count = dataInput.readInt();
        frames = new ArrayList<FrameLocation>(count);
        for (int i = 0; i < count; i++) {
            FrameLocation f = new FrameLocation();
            f.readFrom(dataInput, site, version);
            frames.add(f);
        }
    }

    @Override
    public String toString() {
        return "SingleThreadDump{" +
                "threadId=" + threadId +
                ", threadDesc=" + threadDesc +
                ", status=" + status +
                '}';
    }

    public static class VirtualThreadDump extends ThreadDump2 {

        private int virtualCount;

        public VirtualThreadDump(ArrayList<FrameLocation> frames) {
            super(0, ThreadStatus2.DEAD, frames);
        }

        public void addThread() {
            virtualCount++;
        }

        /**
         * Overwrites the constructor's id 0. For example, three addThread calls give "3 virtual
         * threads", one gives "one virtual thread", and none gives "0 virtual threads".
         */
        public ThreadRecord buildVirtualDesc(long threadId) {
            this.threadId = threadId;
            String threadName;
            if (virtualCount == 1) {
                threadName = "one virtual thread";
            } else {
                threadName = virtualCount + " virtual threads";
            }
            threadDesc = new ThreadEntry(threadId, threadName, "VirtualThreads", -1);
            return threadDesc;
        }
    }
}

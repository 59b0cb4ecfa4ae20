/*
 * Holds one thread's status and its stack of ObjectLocation frames, identified by a thread id and
 * optionally by a ThreadRecord already in hand. write and read handle the thread id, status id,
 * frame count and then each frame, in that order, so the two must change together. read passes the
 * id through the ReadContext only for peers older than version 66. resolveThread prefers the
 * stored record and otherwise asks the FormatOptions. VirtualThreadDump collects a stack for a
 * counted group of virtual threads and builds a placeholder record labelled with that count.
 */
package com.zendeno.core.model;

import com.zendeno.core.base.FormatOptions;
import com.zendeno.core.engine.ReadContext;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ThreadDump {

    protected long threadId;
    
    protected ThreadRecord threadDesc;
    
    private ThreadStatus2 status;
    
    private List<ObjectLocation> stacks;

    public ThreadDump(long threadId, ThreadStatus2 status, ArrayList<ObjectLocation> stacks) {
        this.threadId = threadId;
        this.status = status;
        this.stacks = stacks;
    }
    
    public ThreadDump(ThreadRecord threadDesc, ThreadStatus2 status, ArrayList<ObjectLocation> stacks) {
    	threadId = threadDesc.getThreadId();
    	this.threadDesc = threadDesc;
		this.status = status;
		this.stacks = stacks;
	}
    
    /**
     * Leaves every field unset, including status and stacks, which write dereferences, so read
     * must run before write or getFrames.
     */
    public ThreadDump() {
	}

	public ThreadStatus2 getStatus() {
        return status;
    }

    public long getThreadId() {
		return threadId;
	}
    
    public ThreadRecord resolveThread(FormatOptions fmtOpt) {
    	// A record given at construction wins; otherwise the id is resolved through the options on
    	// every call without being cached.
    	if (threadDesc != null) return threadDesc;
    	return (fmtOpt.resolveObject(threadId));
    }
    
    public List<ObjectLocation> getStacks() {
        return stacks;
    }

    /**
     * The stack as ProbeSample frames for the stack trace formatters: the address as id, the line
     * number as weight.
     */
    public List<ProbeSample> getFrames() {
        List<ProbeSample> frames = new ArrayList<ProbeSample>(stacks.size());
        for (ObjectLocation o : stacks) {
            frames.add(new ProbeSample(o.getAddress(), o.getLineNumber()));
        }
        return frames;
    }
    
    public void write(DataOutput out, boolean peer600) throws IOException {
        out.writeLong(threadId);
        out.writeInt(status.getId());
        out.writeInt(stacks.size());
    	for (ObjectLocation o : stacks) {
    		o.write(out, peer600);
    	}
	}

    /**
     * Reads exactly what write emits, in the same order, and replaces any existing id, status and
     * stacks.
     */
    public void read(DataInput in, ReadContext idTranslator, int peerVersion) throws IOException {
        threadId = in.readLong();
        // Only ids from peers below version 66 go through the translator; ids from newer peers are
        // used as read.
        if (peerVersion < 66) {
        	threadId = idTranslator.translateId(threadId);
        }
    	status = ThreadStatus2.fromId(in.readInt());
        int noOfStacks = in.readInt();
        // A negative count read from the stream makes the ArrayList constructor throw
        // IllegalArgumentException.
        stacks = new ArrayList<ObjectLocation>(noOfStacks);
    	for (int i = 0; i < noOfStacks; i++) {
    		ObjectLocation o = new ObjectLocation();
    		o.read(in, idTranslator, peerVersion);
    		stacks.add(o);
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

    public static class VirtualThreadDump extends ThreadDump {

    	private int virtualCount;
    	
		public VirtualThreadDump(ArrayList<ObjectLocation> stacks) {
			// Starts with id 0 and DEAD status; the real id and record are set later by
			// resolveVirtualThread.
			super(0L, ThreadStatus2.DEAD, stacks);
		}

		public void incrementCount() {
			virtualCount++;
		}
		
		/**
		 * Overwrites the thread id and record on each call, using the count gathered so far: 1
		 * gives one virtual thread, 3 gives 3 virtual threads, and no incrementCount call gives 0
		 * virtual threads.
		 */
		public ThreadRecord resolveVirtualThread(long threadId) {
			this.threadId = threadId;
			String label;
			if (virtualCount == 1) {
				label = "one virtual thread";
			} else {
				label = virtualCount + " virtual threads";
			}
			this.threadDesc = new com.zendeno.core.heap.dump.StackFrame(threadId, label, "VirtualThreads", -1);
			return threadDesc;
		}
    	
    }
    
}

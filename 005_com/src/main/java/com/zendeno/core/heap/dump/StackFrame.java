/*
 * Holds a thread record that also carries an int, and serializes it: writeTo emits the ID, thread
 * name, group name and int in the same order that readFrom reads them back, so each method
 * round-trips the other.
 */
package com.zendeno.core.heap.dump;

import com.zendeno.core.model.ThreadRecord;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Thread record read from a Java heap dump that additionally carries an int value.
 *
 */
public class StackFrame extends ThreadRecord {

    /**
     * ThreadNameResolver fills this with the thread object's heap ID, not with a source line.
     */
    private int lineNumber;

    public StackFrame(long threadId, String threadName, String groupId, int lineNumber) {
        super(threadId, threadName, groupId);
        this.lineNumber = lineNumber;
    }

    public StackFrame() {
    }

    public int getLineNumber() {
        return this.lineNumber;
    }

    public StackFrame readFrom(DataInput in) throws IOException {
        // read ID, thread name and thread group name
        this.threadId = in.readLong();
        this.threadName = in.readUTF();
        this.groupName = in.readUTF();
        this.lineNumber = in.readInt();
        // Parent name and state history are not part of the stream, so readFrom resets them to
        // empty values.
        this.parentName = "";
        this.states = new byte[0];
        this.stateTimes = new int[0];
        return this;
    }

    public void writeTo(DataOutputStream out) throws IOException {
        out.writeLong(this.threadId);
        out.writeUTF(this.threadName);
        out.writeUTF(this.groupName);
        out.writeInt(this.lineNumber);
    }

}

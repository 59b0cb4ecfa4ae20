package com.zendeno.core.model;

import com.zendeno.api.platform.connection.Connection;
import com.zendeno.api.platform.descriptors.Descriptor;
import com.zendeno.api.platform.structures.ProfilingValue;
import com.zendeno.core.comm.connection.ServerConnection;
import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;
import java.util.List;

/**
 * A node of a call tree or a hotspot as the requests send it back to the agent: the frames from
 * the root down to the node (the node's own frame last) and its measured value.
 */
public class ProfilingValueImpl implements ProfilingValue {

    private final List<StackFrameInfo> path;
    private final long value;

    public ProfilingValueImpl(List<StackFrameInfo> path, long value) {
        this.path = path;
        this.value = value;
    }

    /**
     * The node's own frame.
     */
    public StackFrameInfo getFrame() {
        return path.get(path.size() - 1);
    }

    public long getValue() {
        return value;
    }

    public short getLineNumber() {
        return getFrame().getLineNumber();
    }

    /**
     * The descriptor of the node's own method, looked up in the agent connection that sent it.
     */
    public Descriptor getDescriptor(Connection connection) {
        return ((ServerConnection)connection).getDescriptorById(getFrame().getMethodId());
    }

    /**
     * A value sent to the agent carries no count.
     */
    public int getCount() {
        return 0;
    }

    /**
     * Larger values first.
     */
    public int compareTo(Object other) {
        return Long.compare(((ProfilingValue)other).getValue(), value);
    }

    /**
     * A marker byte 1 (a zero byte stands for "no value"), the frame count as a short, then the
     * frames from the root down.
     */
    public void writeTo(CommandWriter out) throws IOException {
        out.writeByte(1);
        out.writeShort(path.size());
        for (StackFrameInfo frame : path) {
            frame.writeTo(out);
        }
    }

    /**
     * A further selected node sent along with a value, known by its frame.
     */
    public static class Sample {

        private final StackFrameInfo frame;

        public Sample(StackFrameInfo frame) {
            this.frame = frame;
        }

        public void writeTo(CommandWriter out) throws IOException {
            frame.writeTo(out);
        }
    }
}

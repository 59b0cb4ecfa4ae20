/*
 * Holds one compressed binary capture of thread stacks and events and replays it into a
 * DumpListener. TimedEntry.read consumes the TYPE_BINARY tag byte before calling the stream
 * constructor, so the stream constructor and write mirror each other after that byte. replay
 * decompresses the data with Zstandard and walks a stream of tagged records. String table records
 * must appear before any stack frame that refers to their ids.
 */
package com.zendeno.core.heap2;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public final class BinaryBlob extends TimedEntry {

    private final byte[] data;
    private final int formatVersion;

    /**
     * Keeps the passed array without copying it; a null name leaves the inherited default name in
     * place.
     */
    public BinaryBlob(long timestamp, String name, byte[] data) {
        super(timestamp);
        this.formatVersion = 69;
        this.data = data;
        if (name != null) {
            setName(name);
        }
    }

    /**
     * Reads fields in the order write emits them after its tag byte; a negative length makes the
     * array allocation throw.
     */
    public BinaryBlob(DataInput in, int version) throws IOException {
        this.formatVersion = version;
        timestamp = in.readLong();
        name = in.readUTF();
        int len = in.readInt();
        data = new byte[len];
        in.readFully(data);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(TYPE_BINARY);
        out.writeLong(timestamp);
        out.writeUTF(name);
        out.writeInt(data.length);
        out.write(data);
    }

    public enum DumpAction {
        STACK_TRACE,
        CONTINUE,
        STOP,
        ;
    }

    public interface DumpListener {

        DumpAction onThreadStart(int flags, long timestamp, String name, Thread.State state, boolean virtual, String groupName);
        boolean onThreadStack(int flags, long timestamp, String name, Thread.State state, boolean virtual, String groupName, StackTraceElement[] stackTraceElements);
        void onEvent(int flag, int seconds, String message);
    }

    public void replay(DumpListener listener) {
        byte[] compressedData = data;
        // The streams are closed by try-with-resources. Any read failure, including running out of
        // bytes before the zero terminator, surfaces as an IOException wrapped in a
        // RuntimeException.
        try (DataInputStream in = new DataInputStream(new com.zendeno.agent.util.BufferedReadStream(new com.zendeno.core.b.d.data.ZstdDecompressInputStream(new java.io.ByteArrayInputStream(compressedData))))) {
            byte type;
            // The state byte of a thread record is used as an index into this array, so it must
            // lie between zero and the number of Thread.State constants minus one.
            Thread.State[] states = Thread.State.values();
            // Maps string ids from type 3 records to text; a frame id with no entry yields a null
            // class or method name.
            it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap<String> strings = new it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap<>();
            // Scratch buffer for skipping one frame: two int string ids plus an int line number
            // make 12 bytes.
            byte[] frame = new byte[12];
            // A zero type byte ends the stream; a type other than 1, 2 or 3 matches no case, and
            // the loop just reads the next byte.
            while ((type = in.readByte()) != 0) {
                // 1: thread with stack, 2: event, 3: string table entry
                switch (type) {
                    case 1: {
                        int flags = in.readInt();
                        long timestampSeconds = in.readLong();
                        String name = in.readUTF();
                        Thread.State state = states[in.readByte()];
                        boolean virtual = in.readBoolean();
                        String groupName = null;
                        if (!virtual) {
                            // Only platform threads carry a group name; for virtual threads the
                            // listener receives null.
                            groupName = com.zendeno.agent.io.ReaderUtil.readString(in);
                        }
                        int stackSize = in.readInt();
                        // The listener decides, before any frames are read, whether they are
                        // decoded, skipped or whether replay ends.
                        DumpAction action = listener.onThreadStart(flags, timestampSeconds, name, state, virtual, groupName);
                        if (action == DumpAction.STACK_TRACE) {
                            StackTraceElement[] stackTraceElements = new StackTraceElement[stackSize];
                            for (int i = 0; i < stackSize; ++i) {
                                String className = strings.get(in.readInt());
                                String methodName = strings.get(in.readInt());
                                int line = in.readInt();
                                // No source file name is stored, so each frame carries null for
                                // it.
                                stackTraceElements[i] = new StackTraceElement(className, methodName, null, line);
                            }
                            // Returning false from onThreadStack ends replay immediately.
                            if (!listener.onThreadStack(flags, timestampSeconds, name, state, virtual, groupName, stackTraceElements)) {
                                return;
                            }
                        } else if (action == DumpAction.CONTINUE) {
                            // Skipping keeps the stream aligned on the next record; for a stack of
                            // 3 frames, 36 bytes are discarded.
                            for (int i = 0; i < stackSize; ++i) {
                                in.readFully(frame);    //size 12
                            }
                        } else {
                            // STOP, or any other returned value including null, ends replay
                            // without reading further records.
                            return;
                        }

                        break;
                    }
                    case 2: {
                        int flag = in.readInt();
                        int seconds = in.readInt();
                        String msg = com.zendeno.agent.io.ReaderUtil.readString(in);
                        listener.onEvent(flag, seconds, msg);
                        break;
                    }
                    case 3: {
                        int id = in.readInt();
                        String str = in.readUTF();
                        strings.put(id, str);
                        break;
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}

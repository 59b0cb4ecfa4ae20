package com.zendeno.agent.io;

import com.zendeno.agent.util.DataUtil;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the agent's data format to a stream. The index is the format index the written values follow
 * (a heap dump's version, or the index of the output a buffered body is copied into).
 */
public class IndexWriter extends DataOutputStream implements AgentDataOutput {

    private int index;

    public IndexWriter(OutputStream out) {
        this(out, 0);
    }

    public IndexWriter(OutputStream out, int index) {
        super(out);
        this.index = index;
    }

    @Override
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Pointers and ids are written in full 8 bytes.
     */
    @Override
    public void writePointer(long ptr) throws IOException {
        writeLong(ptr);
    }

    @Override
    public int getPointerSize() {
        return 8;
    }

    @Override
    public void writeString(String string) throws IOException {
        writeString(this, string);
    }

    /**
     * One entry of an id stream.
     */
    public void writeEntry(long id) throws IOException {
        writeId(id);
    }

    /**
     * The format {@link ReaderUtil#readString} reads: an int length, -1 for null, then UTF-8 bytes.
     */
    public static void writeString(DataOutput out, String string) throws IOException {
        DataUtil.writeLargeString(out, string);
    }
}

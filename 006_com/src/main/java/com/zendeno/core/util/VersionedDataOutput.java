/*
 * Adapts a java.io.DataOutput into the DataWriter interface. Every primitive write is delegated
 * unchanged, and object ids are written at a width fixed at construction. The id size must match
 * the one used by the VersionedDataInput that reads the stream.
 */
package com.zendeno.core.util;

import com.zendeno.agent.serial.DataWriter;

import java.io.DataOutput;
import java.io.IOException;

public class VersionedDataOutput implements DataWriter {

    private DataOutput output;
    private int idSize;

    public VersionedDataOutput(DataOutput output, int idSize) {
        this.output = output;
        this.idSize = idSize;
    }

    @Override
    public void writeId(long value) throws IOException {
        // With 4-byte ids the long is cast to int, keeping only its low 32 bits, so 0x100000005L
        // is written as 5. A value of -1 is written as FF FF FF FF and reads back as -1 through
        // sign extension.
        if (idSize == 4) {
            writeInt((int) value);
        } else {
            writeLong(value);
        }
    }

    @Override
    public int getIdSize() {
        return idSize;
    }

    @Override
    public void write(int i) throws IOException {
        output.write(i);
    }

    @Override
    public void write(byte[] ba) throws IOException {
        output.write(ba);
    }

    @Override
    public void write(byte[] ba, int i, int i1) throws IOException {
        output.write(ba, i, i1);
    }

    @Override
    public void writeBoolean(boolean bool) throws IOException {
        output.writeBoolean(bool);
    }

    @Override
    public void writeByte(int i) throws IOException {
        output.writeByte(i);
    }

    @Override
    public void writeShort(int i) throws IOException {
        output.writeShort(i);
    }

    @Override
    public void writeChar(int i) throws IOException {
        output.writeChar(i);
    }

    @Override
    public void writeInt(int i) throws IOException {
        output.writeInt(i);
    }

    @Override
    public void writeLong(long l) throws IOException {
        output.writeLong(l);
    }

    @Override
    public void writeFloat(float v) throws IOException {
        output.writeFloat(v);
    }

    @Override
    public void writeDouble(double v) throws IOException {
        output.writeDouble(v);
    }

    @Override
    public void writeBytes(String s) throws IOException {
        output.writeBytes(s);
    }

    @Override
    public void writeChars(String s) throws IOException {
        output.writeChars(s);
    }

    @Override
    public void writeUTF(String s) throws IOException {
        output.writeUTF(s);
    }
}

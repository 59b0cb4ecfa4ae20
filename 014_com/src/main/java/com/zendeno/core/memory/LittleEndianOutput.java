/*
 * DataOutput that writes multi-byte numbers least significant byte first, while single bytes,
 * booleans, byte strings and UTF go straight to a wrapped DataOutputStream. create returns a plain
 * big-endian DataOutputStream on big-endian machines and this class on others, so the output
 * always follows the native byte order.
 */
package com.zendeno.core.memory;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;

public class LittleEndianOutput extends FilterOutputStream implements DataOutput {


    public static DataOutput create(OutputStream os) {
        if(ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN)
            return new DataOutputStream(os);
        else
            return new LittleEndianOutput(os);
    }

    private final DataOutputStream stream;

    public LittleEndianOutput(OutputStream stream) {
        // The DataOutputStream is handed to the superclass and then recovered from out, so stream
        // and out refer to the same object.
        super(new DataOutputStream(stream));
        this.stream = (DataOutputStream) out;
    }


    public void write(byte[] b, int off, int len) throws IOException {
        stream.write(b, off, len);
    }

    public void writeBoolean(boolean v) throws IOException {
        stream.writeBoolean(v);
    }

    public void writeByte(int v) throws IOException {
        stream.writeByte(v);
    }

    public void writeBytes(String s) throws IOException {
        stream.writeBytes(s);
    }

    public void writeChar(int v) throws IOException {
        writeShort(v);
    }

    public void writeChars(String s) throws IOException {
        for(int i=0;i<s.length();i++)
            writeChar(s.charAt(i));
    }

    public void writeDouble(double v) throws IOException {
        writeLong(Double.doubleToLongBits(v));
    }


    public void writeFloat(float v) throws IOException {
        writeInt(Float.floatToIntBits(v));
    }

    public void writeInt(int v) throws IOException {
        // Example: 0x11223344 is written as 44 33 22 11.
        stream.write(0xff&v);
        stream.write(0xff&(v >> 8));
        stream.write(0xff&(v >> 16));
        stream.write(0xff&(v >> 24));
    }

    /**
     * Scratch space reused by every writeLong call on this instance.
     */
    private byte[] buffer = new byte[8];

    public void writeLong(long v) throws IOException {
        // After the reversal, the loop stores the reversed value's low byte last, which leaves the
        // original low byte in buffer[0]; 0x0102030405060708 becomes 08 07 06 05 04 03 02 01.
        v = Long.reverseBytes(v);
        for(int i=7;i>=0;i--) {
            buffer[i] = (byte) (v &0xff);
            v >>=8;
        }
        write(buffer, 0, 8);
    }

    public void writeShort(int v) throws IOException {
        out.write(0xff&v);
        out.write(0xff&(v >> 8));
    }

    /**
     * DataOutputStream writes the UTF length prefix high byte first, so that prefix stays
     * big-endian here.
     */
    public void writeUTF(String s) throws IOException {
        stream.writeUTF(s);
    }
}

/*
 * Reader over the whole heap file held in a NativeBuffer, with length set to the file's size. Only
 * int, long, byte and bulk reads are supported. Char, short, float and double reads throw
 * UnsupportedOperationException, so readChar, readShort, readFloat and readDouble fail on this
 * reader. close releases the region before the base close.
 */
package com.zendeno.core.heapfile;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.memory.NativeBuffer;

import java.io.File;
import java.io.IOException;

class MappedHeapReader extends DataReader
{

    private final NativeBuffer region;

    MappedHeapReader(File heapFile, HeapAnalysis heap) throws IOException {
        super(heapFile, heap);
        length = heapFile.length();
        region = new NativeBuffer(heapFile, heapFile.length(), false);
    }

    @Override
    protected char charAt(long pos) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected double doubleAt(long pos) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected float floatAt(long pos) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int intAt(long pos) {
        return region.getInt(pos);
    }

    @Override
    public long longAt(long pos) {
        return region.getLong(pos);
    }

    @Override
    protected short shortAt(long pos) {
        throw new UnsupportedOperationException();
    }

    @Override
    public byte byteAt(long pos) {
        return region.getByte(pos);
    }

    @Override
    public synchronized void readBytesAt(long pos, byte[] b) {
        region.putBytes(pos, b);
    }

    @Override
    public synchronized void readBytesAt(long pos, byte[] b, int off, int len) {
        region.putBytesRange(pos, b, off, len);
    }

    @Override
    public void close() {
        region.close();
        super.close();
    }

}

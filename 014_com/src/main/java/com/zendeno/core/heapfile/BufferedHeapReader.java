/*
 * Reads big-endian values from a byte range of a file through one page buffer that is refilled on
 * each miss. Pages start at multiples of 128 bytes. They double in size while misses move forward
 * within two pages, up to 128 KB, and drop back to 128 bytes after any jump. Every accessor is
 * synchronized because they share the buffer and the file position.
 */
package com.zendeno.core.heapfile;

import com.zendeno.core.analysis.HeapAnalysis;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

class BufferedHeapReader extends DataReader
{
    RandomAccessFile dataFile;

    protected byte[] buffer;

    private long bufferStart;

    /**
     * Pages range from 2^7 = 128 to 2^17 = 131,072 bytes, but page starts are always aligned to
     * 128 whatever the current size.
     */
    private static final int maxPageBits = 17;
    private static final int defaultPageBits = 7;
    private static final int sequentialWindow = 1 << defaultPageBits;
    private static final int windowMask = sequentialWindow - 1;
    /**
     * The buffer also holds the 8 file bytes following the page, so a value of up to 8 bytes
     * starting inside the page is read without a second fill.
     */
    private static final int bufferPadding = 8;

    /**
     * Static, so the current page size is shared by every instance of this class.
     */
    private static int pageBits, pageSize;

    BufferedHeapReader(File heapFile, long start, long end, HeapAnalysis heap) throws IOException {
        super(heapFile, heap);
        dataFile = start > 0 ? new OffsetRandomAccessFile(heapFile, start, "r") : new RandomAccessFile(heapFile, "r");
        length = end - start;

        // Long.MAX_VALUE makes the first locate call always miss and load a page.
        bufferStart = Long.MAX_VALUE;
    }

    @Override
    protected synchronized char charAt(long pos) {

        int p = locate(pos);

        return (char) (((buffer[p++] & 0xff) << 8) + (buffer[p] & 0xff));

    }

    @Override
    protected synchronized double doubleAt(long pos) {

        return Double.longBitsToDouble(longAt(pos));

    }

    @Override
    protected synchronized float floatAt(long pos) {

        return Float.intBitsToFloat(intAt(pos));

    }

    @Override
    public synchronized int intAt(long pos) {

        int p = locate(pos);

        return ((buffer[p++] & 0xff) << 24) +
                ((buffer[p++] & 0xff) << 16) +
                ((buffer[p++] & 0xff) << 8) +
                (buffer[p] & 0xff);

    }

    @Override
    public synchronized long longAt(long pos) {

        // The low half is masked so its sign does not subtract from the high half; each half may
        // trigger its own page load.
        return (((long) intAt(pos)) << 32) + (intAt(pos + 4) & 0xffffffffL);

    }

    @Override
    protected synchronized short shortAt(long pos) {

        int p = locate(pos);

        return (short) (((buffer[p++] & 0xff) << 8) + (buffer[p] & 0xff));

    }

    @Override
    public synchronized byte byteAt(long pos) {

        int p = locate(pos);

        return buffer[p];

    }

    @Override
    public synchronized void readBytesAt(long pos, byte[] b) {
        readBytesAt(pos, b, 0, b.length);
    }

    @Override
    public synchronized void readBytesAt(long pos, byte[] b, int off, int len) {

        int p = locate(pos);

        // Copies from the buffer, padding included, when the range fits; otherwise reads straight
        // from the file and leaves the located page in place.
        if (p + len < buffer.length)
        {
            System.arraycopy(buffer, p, b, off, len);
        } else {
            try {
                dataFile.seek(pos);
                dataFile.readFully(b, off, len);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    // Grows the page while reads stay sequential, otherwise falls back to the smallest page
    private void updatePage(long pos)
    {
        // E.g. with a 256-byte page at 1024, a miss at 1280 grows the page to 512 bytes, while a
        // miss at 4096 resets it to 128.
        boolean sequential = pos > bufferStart && pos < bufferStart + 2 * pageSize;
        if (!sequential) allocateBuffer(defaultPageBits);
        else if (pageBits < maxPageBits) allocateBuffer(pageBits + 1);
    }

    private void allocateBuffer(int bits)
    {
        pageBits = bits;
        pageSize = 1 << pageBits;
        buffer = new byte[pageSize + bufferPadding];
    }


    protected int locate(long pos)
    {
        if (pos >= bufferStart && pos < bufferStart + pageSize) return (int) (pos - bufferStart);

        // Aligns down to 128 bytes: pos 300 loads a page starting at 256 and returns offset 44.
        long pageStart = pos & ~windowMask;
        updatePage(pageStart);

        try
        {
            // A read that hits end of file keeps the bytes already read and still moves
            // bufferStart to the new page; other I/O errors are printed and ignored.
            dataFile.seek(pageStart);
            dataFile.readFully(buffer);
        }
        catch (EOFException e)
        {
        }

        catch (IOException e)
        {
            e.printStackTrace();
        }

        bufferStart = pageStart;
        return (int) (pos - bufferStart);
    }

    @Override
    public void close()
    {
        try
        {
            dataFile.close();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isBuffered() {
        return false;
    }
}

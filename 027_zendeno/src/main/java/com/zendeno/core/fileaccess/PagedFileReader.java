/*
 * Reads a file through RandomAccessFile using one cached page buffer. Each accessor loads the page
 * that holds the offset and decodes bytes big-endian from it. On a miss the page size adapts: a
 * load just past the previous page doubles it, up to 2^17 bytes, and any other load resets it to
 * 2^7. Ranges that do not fit in the buffer are read directly from the file.
 */
package com.zendeno.core.fileaccess;

import com.zendeno.core.data2.AbstractHeapReader;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

class PagedFileReader extends FileAccess
{

    private static final int MAX_PAGE_BITS = 17;
    private static final int MIN_PAGE_BITS = 7;
    private static final int PAGE_MIN_SIZE = 128;
    private static final int PAGE_MIN_MASK = 127;
    /**
     * Extra bytes allocated past the page hold the bytes that follow it in the file, so a value of
     * up to 8 bytes starting on the page's last bytes is decoded without another load.
     */
    private static final int PAGE_HEADER = 8;

    private static int pageBits;

    private static int pageSize;

    RandomAccessFile raf;
    private byte[] page;
    private long pageStart;

    PagedFileReader(File file, AbstractHeapReader context) throws IOException {
        super(file, context);
        raf = new RandomAccessFile(file, "r");
        length = raf.length();
        // Long.MAX_VALUE forces a miss on the first access; that miss takes the reset branch in
        // adjustPageSize, which allocates the first page.
        pageStart = Long.MAX_VALUE;
    }

    public synchronized char charAt(long offset) {
        int pos = loadPage(offset);
        int ch1 = page[pos++] & 0xff;
        int ch2 = page[pos] & 0xff;

        // Big-endian: bytes 0x00 0x41 give 'A'.
        return (char) ((ch1 << 8) + (ch2 << 0));
    }

    public synchronized double doubleAt(long offset) {
        return Double.longBitsToDouble(longAt(offset));
    }

    public synchronized float floatAt(long offset) {
        return Float.intBitsToFloat(intAt(offset));
    }

    public synchronized int intAt(long offset) {
        int pos = loadPage(offset);
        int ch1 = page[pos++] & 0xFF;
        int ch2 = page[pos++] & 0xFF;
        int ch3 = page[pos++] & 0xFF;
        int ch4 = page[pos] & 0xFF;

        return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
    }

    public synchronized long longAt(long offset) {
        int i1 = intAt(offset);
        int i2 = intAt(offset + 4);

        // The mask stops sign extension of the low half; i2 = -1 adds 0xFFFFFFFF rather than -1.
        long value = (((long) i1) << 32) + (i2 & 0xFFFFFFFFL);

         return value;
    }

    public synchronized short shortAt(long offset) {
        int pos = loadPage(offset);
        int ch1 = page[pos++] & 0xff;
        int ch2 = page[pos] & 0xff;

        return (short) ((ch1 << 8) + (ch2 << 0));
    }

    public synchronized byte byteAt(long offset) {
        int pos = loadPage(offset);

        return page[pos];
    }

    public synchronized void readBytesAt(long offset, byte[] data) {
        readRangeAt(offset, data, 0, data.length);
    }

    public synchronized void readRangeAt(long offset, byte[] data, int off, int len) {
        int pos = loadPage(offset);

        // The comparison uses the buffer length including the extra bytes; a larger range bypasses
        // the page and is read straight from the file at offset.
        if (pos + len < page.length) {
            System.arraycopy(page, pos, data, off, len);
        } else {
            try {
                raf.seek(offset);
                raf.readFully(data, off, len);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adapt page size. The page size is chosen so that sparse accesses will read much less data
     * from the file, but sequential accesses will do larger reads for better performance.
     */
    private void adjustPageSize(long offset) {
        // Counts as sequential when the new start lies past the old start and within two page
        // sizes. With pageStart 0 and pageSize 128, a load at 128 grows the page to 256.
        if (offset > pageStart && offset < pageStart + 2 * pageSize) {
            if (pageBits < MAX_PAGE_BITS) {
                allocatePage(pageBits + 1);
            }
        } else {
            allocatePage(MIN_PAGE_BITS);
        }
    }

    private void allocatePage(int shift) {
        pageBits = shift;
        pageSize = 1 << pageBits;
        page = new byte[pageSize + PAGE_HEADER];
    }

    private int loadPage(long offset) {
        if (offset < pageStart || offset >= pageStart + pageSize) {
            // Starts are aligned down to 128 bytes whatever the current page size is; offset 300
            // loads from 256.
            long newPageStart = offset & ~PAGE_MIN_MASK;
            adjustPageSize(newPageStart);

            try {
                raf.seek(newPageStart);
                raf.readFully(page);
            } catch (EOFException e) {
                // ignore EOF
            } catch (IOException e) {
                e.printStackTrace();
            }

            pageStart = newPageStart;
            return (int) (offset - pageStart);
        } else {
            return (int) (offset - pageStart);
        }
    }

    /**
     * Closes the file; the page stays allocated.
     */
    public void release() {
        try {
            raf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean supportsMapping() {
        return false;
    }

}

/*
 * Random-access reader over a RandomAccessFile that caches one page of the file and refills it on
 * a miss. pageOffset is the single entry point for cached reads: it returns an offset's index
 * within page, first loading a 128-byte-aligned window if needed. The typed readers then assemble
 * big-endian values from that array. Page size starts at 128 bytes and doubles up to 128 KiB while
 * misses land just after the previous page, and falls back to 128 bytes on a jump. The page-size
 * state is static, so all instances share and resize it.
 */
package com.zendeno.core.io.dump;

import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.util.errors.DumpReadException;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * provides random access to the dump, starts with 128 byte page and adaptively increases the page size
 */

class PagedDumpReader extends DumpReader
{

    /**
     * Largest page: 1 << 17 = 131072 bytes.
     */
    private static final int MAX_PAGE_SHIFT = 17;

    /**
     * Smallest page and alignment unit: 1 << 7 = 128 bytes.
     */
    private static final int MIN_PAGE_SHIFT = 7;

    private static final int LARGE_READ_THRESHOLD = 0x80;

    /**
     * Clears the low seven bits of an offset so page loads start on 128-byte boundaries; offset
     * 300 gives start 256.
     */
    private static final int PAGE_OFFSET_MASK = 0x7f;

    /**
     * Extra bytes read after each page, so a value of up to 8 bytes that starts in the page's last
     * bytes can still be taken from the array.
     */
    private static final int BUFFER_PADDING = 8;

    public static final int NO_PAGE = -1;

    RandomAccessFile raf;

    /**
     * Length of the file as seen through raf; pageOffset uses it to clip the last page.
     */
    private long fileLength;

    /**
     * Current page plus padding; index 0 holds the byte at pageStart.
     */
    protected byte[] page;

    /**
     * Static, so shared by every instance: a page load in one reader resizes pages for all of
     * them.
     */
    private static int currentPageBits;

    private static int currentPageSize;

    /**
     * File offset of page[0]; it is Long.MAX_VALUE until the first load, so the first read always
     * misses.
     */
    private long pageStart;

    PagedDumpReader(File file, long offset, long length, HeapAnalysis context)
            throws IOException
    {
        super(file, context);

        // A positive offset selects OffsetRandomAccessFile; otherwise a plain read-only
        // RandomAccessFile is used.
        raf = offset > 0 ? new OffsetRandomAccessFile(file, offset, "r") : new RandomAccessFile(file, "r");
        fileLength = raf.length();
        // The readable length is stored relative to offset.
        this.length = length - offset;
        pageStart = Long.MAX_VALUE;
    }

    @Override
    protected synchronized char readCharAt(long offset)
    {
        int pageOffset = pageOffset(offset);
        // Big-endian two-byte char: bytes 0x00 0x41 give 'A'.
        return (char)(((page[pageOffset++] & 0xff) << 8)
                        + (page[pageOffset] & 0xff));
    }

    @Override
    protected synchronized double readDoubleAt(long offset)
    {
        return Double.longBitsToDouble(readLongAt(offset));
    }

    @Override
    protected synchronized float readFloatAt(long offset)
    {
        return Float.intBitsToFloat(readIntAt(offset));
    }

    @Override
    public synchronized int readIntAt(long offset)
    {
        int pageOffset = pageOffset(offset);
        return ((page[pageOffset++] & 0xff) << 24)
                + ((page[pageOffset++] & 0xff) << 16)
                + ((page[pageOffset++] & 0xff) << 8)
                + (page[pageOffset] & 0xff);
    }

    @Override
    public synchronized long readLongAt(long offset)
    {
        // The high int is shifted up, and the low int is masked so its sign bit does not spill
        // into the upper half.
        return ((((long)readIntAt(offset)) << 32)) + (readIntAt(offset + 4) & 0xffffffffL);
    }

    @Override
    protected synchronized short readShortAt(long offset)
    {
        int pageOffset = pageOffset(offset);
        return (short)(((page[pageOffset++] & 0xff) << 8)
                        + (page[pageOffset] & 0xff));
    }

    @Override
    public synchronized byte readByteAt(long offset)
    {
        int pageOffset = pageOffset(offset);
        return page[pageOffset];
    }

    @Override
    public synchronized void readBytesAt(long offset, byte[] buf)
    {
        readBytesAt(offset, buf, 0, buf.length);
    }

    @Override
    public synchronized void readBytesAt(long offset, byte[] buf, int off, int len)
    {
        int pageOffset = pageOffset(offset);
        // Copies from the cache when the whole range lies inside the page array; otherwise it
        // reads straight from the file and leaves the page untouched. pageOffset still runs first
        // and may load a page.
        if (pageOffset + len < page.length)
        {
            System.arraycopy(page, pageOffset, buf, off, len);
        }
        else
        {
            try
            {
                raf.seek(offset);
                raf.readFully(buf, off, len);
            }
            catch (EOFException e)
            {
                // Running out of file surfaces as an unchecked DumpReadException.
                throw new DumpReadException(e);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * resize page sizes according to access pattern
     *
     * @param pageStart the requested offset
     */
    private void adjustPageSize(long pageStart)
    {
        // Grows only when the new start lies strictly after the old one and before the old start
        // plus twice the page size. With a 128-byte page at 0, a miss at 128 grows the page to 256
        // bytes, while a miss at 256 resets it to 128. Growth stops at MAX_PAGE_SHIFT.
        if (currentPageBits == -1)
        {
            setPageBits(MIN_PAGE_SHIFT);
        }
        else if (pageStart > this.pageStart && pageStart < this.pageStart + 2 * currentPageSize)
        {
            if (currentPageBits < MAX_PAGE_SHIFT)
            {
                setPageBits(currentPageBits + 1);
            }
        }
        else
        {
            setPageBits(MIN_PAGE_SHIFT);
        }
    }

    private void setPageBits(int bits)
    {
        currentPageBits = bits;
        currentPageSize = 1 << currentPageBits;
        // Allocates a fresh array each time, with the padding added on top of the page size.
        page = new byte[currentPageSize + BUFFER_PADDING];
    }

    @Override
    public boolean isAtEnd()
    {
        // Reports the end once the current page finishes within 1000 bytes of the file end.
        return pageStart + currentPageSize > fileLength - 1000;
    }

    /**
     * calculate and maybe fill the page buffer so it holds the given offset
     *
     * @param offset the offset to search for
     *
     * @return the index in the buffer for the given offset
     */
    protected int pageOffset(long offset)
    {
        // Hit test against the nominal page only, without the padding, so a read that starts in
        // the padding triggers a reload.
        if (offset >= pageStart && offset < pageStart + currentPageSize)
        {
            return (int)(offset - pageStart);
        }
        long curStart = offset & ~PAGE_OFFSET_MASK;
        // Resizing replaces page before it is filled, so the old contents are lost from here on.
        adjustPageSize(curStart);

        // Near the end of the file, the page shrinks to the bytes left and loses its padding; a
        // start past the end gives a negative size and a DumpReadException. Example: fileLength
        // 1000, start 896, page 136 bytes: 1032 > 1000, so the page shrinks to 104 bytes.
        if (curStart + page.length > fileLength)
        {
            currentPageSize = (int)(fileLength - curStart);
            if (currentPageSize < 0)
            {
                throw new DumpReadException(
                        new EOFException("reading less than 0 bytes at " + curStart));
            }
            page = new byte[currentPageSize];

        }

        try
        {
            raf.seek(curStart);
            // Fills the whole array, padding included, so the padding holds the bytes that follow
            // the page.
            raf.readFully(page);
        }
        catch (EOFException e)
        {
            throw new DumpReadException(e);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // Recorded after the read so the hit test above matches the new contents; the returned
        // index is offset minus the aligned start, e.g. 300 - 256 = 44.
        pageStart = curStart;
        return (int)(offset - pageStart);
    }

    @Override
    public void close()
    {
        try
        {
            raf.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}

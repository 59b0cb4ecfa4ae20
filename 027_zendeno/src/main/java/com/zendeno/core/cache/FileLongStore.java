/*
 * Keeps a growing list of fixed-width numbers in a temporary file: 4-byte ints when entrySize is
 * 4, 8-byte longs otherwise. add appends through a buffered stream at the file end, while get and
 * set seek the RandomAccessFile directly. seekTo switches between those two modes and flushes
 * pending appends before any positioned access, so a read sees values just added. The iterator
 * reads entries in order and records removals; when it runs out, it shifts the survivors down and
 * truncates the file. close releases the handle but keeps the data for the next call to reopen,
 * and dispose also deletes the file.
 */
package com.zendeno.core.cache;

import com.zendeno.core.util.collections2.LongIterator;
import com.zendeno.core.collections.api.store.ArrayStore;
import com.zendeno.core.collections.api.store.LongStore;
import com.zendeno.core.collections.api.store.SparseStore;
import com.zendeno.core.collections.Compactable;
import com.zendeno.core.io.stream.RafInputStream;
import com.zendeno.core.io.stream.RafOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import net.sf.retrotranslator.runtime.java.io.Closeable_;

public class FileLongStore extends LongStore implements Compactable,Closeable_
{
    private File file; // The backing file.
    private RandomAccessFile raf; // Used for reading/writing to the above file.
    /**
     * Buffered appender over raf holding up to bufferEntries*entrySize bytes; its bytes reach the
     * file when the buffer fills or when seekTo or close flushes it.
     */
    private DataOutputStream output;
    /**
     * 4 selects int encoding; any other value reads and writes 8-byte longs.
     */
    private int entrySize; // The size of an entry in the file.
    private int bufferEntries;
    /**
     * While dirty, output may also hold bytes not yet written, which is why seekTo flushes before
     * seeking elsewhere.
     */
    private boolean dirty; // If dirty, raf points at file end.
    /**
     * Entries added, less those dropped by iterator compaction; iteration is bounded by this, not
     * by file length, and it survives close.
     */
    private int count;

    /**
     * Name prefix of the temporary files; a counter follows it.
     */
    public static final String FILE_PREFIX = "dat";

    private static File tempDir;
    /**
     * Incremented under the class lock in nextTempFile, so stores in one process get distinct
     * names dat0, dat1 and so on.
     */
    private static int fileCounter;

    static {
        try {
            // createTempFile reserves a unique name; deleting that file and making a directory at
            // the same path reuses the name, and deleteOnExit removes the directory at exit only
            // if it is empty by then.
            tempDir = File.createTempFile("jpfll", ".dir");
            tempDir.delete();
            tempDir.mkdirs();
            tempDir.deleteOnExit();
        }
        catch ( IOException e ) {
            e.printStackTrace();
        }
    }


    /**
     * Obtain a unique File name.
     */
    public static synchronized File nextTempFile()
    {
        return new File(tempDir, FILE_PREFIX+fileCounter++);
    }

    public FileLongStore(int entrySize_, int bufferEntries_) throws IOException
    {
        entrySize = entrySize_;
        bufferEntries = bufferEntries_;

        file = nextTempFile();

        // Opens the file, which "rw" mode creates, and enters append mode.
        seekTo(-1);
    }


    public LongIterator iterator()
    {
        try {
            // Flushes buffered appends and puts raf at offset 0 before the input stream is layered
            // over it.
            seekTo(0);

            final DataInputStream input =new DataInputStream(new BufferedInputStream(new RafInputStream(raf)));

            return new LongIterator()
            {
                // Entries returned so far; index-1 is the position of the last one returned.
                int index;


                public boolean hasNext()
                {
                    if (index<countOf(FileLongStore.this))
                        return true;
                    else {
                        // End reached: compact the file by dropping the removed entries.
                        try {
                            // Removed positions are ascending because remove records them in
                            // reading order. Survivors between removals i and i+1 have i+1 removed
                            // entries before them, so they move from start+1 to start-i. Example:
                            // count 5, removals [1,3]: entry 2 moves to slot 1, entry 4 to slot 2,
                            // count becomes 3.
                            for (int i=0;i<store.size();++i) {
                                int start = store.get(i);
                                // The last run ends at count, so survivors after the final removal
                                // are shifted too.
                                int end = i<store.size()-1 ? store.get(i+1) : countOf(FileLongStore.this);

                                if (end-start>1) {
                                    seekOf(FileLongStore.this,start+1);

                                    byte[] bytes = new byte[entrySizeOf(FileLongStore.this)*(end-start-1)];
                                    rafOf(FileLongStore.this).readFully(bytes);

                                    seekOf(FileLongStore.this,start-i);
                                    rafOf(FileLongStore.this).write(bytes);
                                }
                            }

                            decCountBy(FileLongStore.this,store.size());
                            // Cuts off the stale tail, e.g. 3 remaining 4-byte entries leave a
                            // 12-byte file.
                            rafOf(FileLongStore.this).setLength(entrySizeOf(FileLongStore.this)*countOf(FileLongStore.this));
                        }
                        catch ( IOException ioex ) {
                            throw new RuntimeException(ioex);
                        }

                        return false;
                    }
                }

    
                public long next()
                {
                    try {
                        // Advanced before reading so that remove finds this entry at index-1.
                        index++;

                        if (entrySizeOf(FileLongStore.this)==4)
                            return input.readInt();
                        else
                            return input.readLong();
                    }
                    catch ( IOException e ) {
                        // Compares the real file length with count*entrySize and the offset
                        // reached, showing whether the file is shorter than count implies.
                        System.err.println("file size "+fileOf(FileLongStore.this).length()+", expected: "+
                            (countOf(FileLongStore.this)*entrySizeOf(FileLongStore.this))+", entry: "+index*entrySizeOf(FileLongStore.this));

                        throw new RuntimeException(e);
                    }
                }

    
                public void remove()
                {
                    // Only records the position; the file is rewritten once, when hasNext reaches
                    // the end.
                    store.add(index-1);
                }


                ArrayStore store = new SparseStore();
            };
        }
        catch ( IOException e ) {
            throw new RuntimeException(e);
        }
    }


    public boolean add(long value)
    {
        ++count;

        try {
            // After a get or set this seeks back to the end; otherwise the buffered stream keeps
            // appending where it was.
            seekTo(-1);

            // The cast keeps only the low 32 bits, e.g. 0x100000002L is stored as 2.
            if (entrySize==4)
                output.writeInt((int)value);
            else
                output.writeLong(value);
        }
        catch ( IOException e ) {
            throw new RuntimeException(e);
        }

        return true;
    }


    public long get(int index)
    {
        try {
            // Any buffered appends are flushed first, so a value added just before can be read.
            seekTo(index);

            if (entrySize==4)
                return raf.readInt();
            else
                return raf.readLong();
        }
        catch ( IOException e ) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }


    public long set(int index,long value)
    {
        try {
            seekTo(index);

            if (entrySize==4)
                raf.writeInt((int)value);
            else
                raf.writeLong(value);

            // Returned whatever the entry held; the old value is never read.
            return -1;
        }
        catch ( IOException e ) {
            e.printStackTrace();

            throw new RuntimeException(e);
        }
    }


    private void seekTo(int position)
    throws IOException
    {
        // Opens lazily, including after close; a fresh handle starts at offset 0, so dirty is
        // reset and output rebuilt over it.
        if (raf==null) {
            raf = new RandomAccessFile(file,"rw");
            dirty = false;

            output = null;
        }

        if (output==null)
            output = new DataOutputStream(new BufferedOutputStream(new RafOutputStream(raf),bufferEntries*entrySize));

        // -1 selects append mode; only a switch from positioned access needs the seek, since while
        // dirty raf already sits at the end.
        if (position==-1) {
            if (!dirty) {
                try {
                    raf.seek(raf.length());
                }
                catch ( Exception e ) {
                    e.printStackTrace();
                }

                dirty = true;
            }
        }
        else {
            if (dirty) {
                // Pending appends are written while raf is still at the end, so they land there
                // before the seek moves it.
                output.flush();
            }

            // Index to byte offset: index 3 with 8-byte entries is offset 24.
            raf.seek(position*entrySize);
            dirty = false;
        }
    }


    public int size()
    {
        return count;
    }


    public long getAt(int index)
    {
        throw new UnsupportedOperationException();
    }

    public void dispose()
    {
    	// Flushes and releases the handle before the file is deleted.
    	close();
    	
    	if (file!=null && !file.delete()) {
    		try
    		{
    			// A failed delete is deferred to JVM exit; any error there is ignored.
    			file.deleteOnExit();
    		}
    		catch (Exception ex)
    		{
    		}
    	}
    }
    
    public void close()
    {
        if (raf!=null) {
            try {
                // Ensures raf is at the end so the final flush writes buffered appends after the
                // existing data.
                seekTo(-1);

                output.flush();
                raf.close();
            }
            catch ( IOException e ) {
                e.printStackTrace();
            }

            // The next seekTo reopens the file and appends after what is stored; count is kept.
            raf = null;
            output = null;
        }
    }


    /**
     * Adds 5 and then 13 values with a close in between, adds 14, removes every 1, 7, 8, 12 and 14
     * while iterating, then prints the 13 survivors.
     */
    public static void main(String[] args) throws IOException
    {
        FileLongStore store = new FileLongStore(4,10);
        store.add(1);
        store.add(2);
        store.add(3);
        store.add(4);
        store.add(5);

        store.close();

        store.add(1);
        store.add(2);
        store.add(3);
        store.add(4);
        store.add(5);
        store.add(6);
        store.add(7);
        store.add(8);
        store.add(9);
        store.add(10);
        store.add(11);
        store.add(12);
        store.add(13);

        store.close();

        store.add(14);

        LongIterator cursor = store.iterator();
        while (cursor.hasNext()) {
            long value = cursor.next();

            if (value==7 || value==8 || value==12 || value==14 || value==1)
                cursor.remove();
        }

        LongIterator cursor1 = store.iterator();
        while (cursor1.hasNext())
            System.out.println(cursor1.next());
    }
    
    /**
     * Static accessors through which the anonymous iterator reads and updates this store's private
     * state.
     */
    static int countOf(FileLongStore s)
    {
        return s.count;
    }
    
    static void seekOf(FileLongStore s,int position) throws IOException
    {
        s.seekTo(position);
    }
    
    static int entrySizeOf(FileLongStore s)
    {
        return s.entrySize;
    }
    
    static RandomAccessFile rafOf(FileLongStore s)
    {
        return s.raf;
    }
    
    static int decCountBy(FileLongStore s,int n)
    {
        return s.count-=n;
    }
    
    static File fileOf(FileLongStore s)
    {
        return s.file;
    }    
}

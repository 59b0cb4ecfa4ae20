/*
 * Keeps StoreEntry records in a plain sequential file, with count as the only record of how many
 * entries it holds. One factory opens the file for writing, truncating it, and starts at zero
 * entries. The other reuses an existing file with a known count and opens no writer. Reads go from
 * the start for exactly count entries, reusing one StoreEntry object. rewriteEntries edits every
 * entry in place through a temporary copy and is allowed only when no writer is open, so a writing
 * store must be closed before it is rewritten.
 */
package com.zendeno.core.e.store;

import com.zendeno.agent.util.BufferedFileStream;
import com.zendeno.agent.util.BufferedReadStream;
import com.zendeno.core.engine.ReadContext;
import com.zendeno.core.engine.StoreEntry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class StoreFile {
    private final ReadContext context;
    private final File file;
    private DataOutputStream output;
    private int count;

    public static StoreFile create(ReadContext context, File file) throws FileNotFoundException {
        return new StoreFile(context, file);
    }

    /**
     * The given count must match the number of entries already in the file, because reads stop
     * after exactly that many.
     */
    public static StoreFile create(ReadContext context, File file, int count) throws FileNotFoundException {
        return new StoreFile(context, file, count);
    }

    private StoreFile(ReadContext context, File file, int capacity) throws FileNotFoundException {
        this.context = context;
        this.file = file;
        this.count = capacity;
        this.output = null;
    }

    private StoreFile(ReadContext context, File file) throws FileNotFoundException {
        this.context = context;
        this.file = file;
        this.output = new DataOutputStream(new BufferedFileStream(new FileOutputStream(file)));
    }

    public File getFile() {
        return file;
    }

    public int getCount() {
        return count;
    }

    /**
     * Flushing first makes entries appended so far visible to the new reader. The same StoreEntry
     * instance is refilled for each entry, so a consumer must copy anything it keeps.
     */
    public void forEachEntry(EntryConsumer consumer) throws IOException {
        if (output != null) {
            output.flush();
        }

        StoreEntry storeEntry = new StoreEntry();

        try (DataInputStream input = new DataInputStream(new BufferedReadStream(new FileInputStream(file)))) {
            for (int i = 0; i < count; i++) {
                storeEntry.read(input, context);
                consumer.consume(storeEntry);
            }
        }
    }

    /**
     * Stops at the first non-null result from finder and returns null when no entry matches.
     */
    public <R> R findEntry(EntryFinder<R> finder) throws IOException {
        if (output != null) {
            output.flush();
        }

        StoreEntry storeEntry = new StoreEntry();

        try (DataInputStream input = new DataInputStream(new BufferedReadStream(new FileInputStream(file)))) {
            for (int i = 0; i < count; i++) {
                storeEntry.read(input, context);
                R result = finder.find(storeEntry);

                if (result != null) {
                    R result2 = result;
                    return result2;
                }
            }
        }

        return null;
    }

    /**
     * The file is moved to a ".previous" sibling and read from there with ReadContext.DEFAULT
     * rather than this store's context. Each entry may be changed by consumer before it is written
     * back to the original path. The copy is deleted after both streams close.
     */
    public void rewriteEntries(EntryConsumer consumer) throws IOException {
        if (output != null) {
            throw new IllegalStateException();
        }

        StoreEntry storeEntry = new StoreEntry();
        File previousFile = new File(file.getAbsolutePath() + ".previous");
        file.renameTo(previousFile);

        try (DataInputStream input = new DataInputStream(new BufferedReadStream(new FileInputStream(previousFile))); DataOutputStream dataOutputStream = new DataOutputStream(new BufferedFileStream(new FileOutputStream(file)))) {
            for (int i = 0; i < count; i++) {
                storeEntry.read(input, ReadContext.DEFAULT);
                consumer.consume(storeEntry);
                storeEntry.write(dataOutputStream);
            }
        }

        previousFile.delete();
    }

    /**
     * Requires the writing form and must come before close. The count rises before the write, so
     * it still counts an entry whose write throws.
     */
    public void appendEntry(StoreEntry storeEntry) throws IOException {
        count++;
        storeEntry.write(output);
    }

    /**
     * Clearing output lets rewriteEntries run afterwards and stops reads from flushing a closed
     * stream.
     */
    public void close() throws IOException {
        if (output != null) {
            output.close();
            output = null;
        }
    }

    public interface EntryConsumer {
        void consume(StoreEntry entry) throws IOException;
    }

    public interface EntryFinder<R> {
        R find(StoreEntry entry) throws IOException;
    }
}

package com.zendeno.core.cache;

import com.zendeno.core.store.CacheSerializer;
import com.zendeno.core.util.FileProvider;
import com.zendeno.core.util.Refreshable;
import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Tree nodes stored in the records of a hash index.
 *
 */
public class PageTable implements Refreshable, FileProvider {

    private final int keyWidth;
    final int pointerWidth;
    final int valueWidth;
    /** Byte offset of the two long slots, record position and dominator offset, after the int value. */
    final int longSlots;

    HashIndex store;
    private Cursor2 cursor = new Cursor2(this);
    Long2LongMap stats = new Long2LongOpenHashMap();

    /**
     * Constructor for the PageTable
     * @param maxInstances number of instances the table must hold
     * @param keyWidth     sizeof(int|long) of a key
     * @param valueWidth   sizeof(int|long) of a link value
     * @param pointerWidth sizeof(int|long) of the size and height slots
     * @param file         backing file, or null
     */
    public PageTable(final int maxInstances, final int keyWidth, final int valueWidth, final int pointerWidth, final File file) throws IOException {
        assert valueWidth == 4 || valueWidth == 8;
        assert keyWidth == 4 || keyWidth == 8;
        assert pointerWidth == 4 || pointerWidth == 8;

        this.valueWidth = valueWidth;
        this.keyWidth = keyWidth;
        this.pointerWidth = pointerWidth;

        // Layout: size slot, three links, height slot, the int value, then two longs (the record
        // position and the dominator offset). For example, widths of 4/4 give 4*2 + 4*3 + 4 + 16 = 40 bytes.
        this.longSlots = this.pointerWidth * 2 + this.valueWidth * 3 + 4;
        final int recordSize = this.pointerWidth * 2 + this.valueWidth * 3 + 4 + 16; // size and height slots, left/right/parent links, an int value and two longs
        initBackend(maxInstances, recordSize, file);
    }

    /**
     * Seeking a key inserts it when it is absent. The shared cursor is returned, so a later seek
     * moves earlier results as well.
     */
    public Cursor2 seek(final long key) {
        try {
            return cursor.moveTo(key);
        } catch (final IOException e1) {
            throw new RuntimeException(e1);
        }
    }

    public boolean isInMemory() {
        return store.isInMemory();
    }

    /**
     * Records of size 0 are treated as empty and skipped. Progress is reported only when the whole
     * percentage rises.
     */
    public void visitEntries(final EntryVisitor visitor) throws IOException {
        final int maxIndex = store.getMaxIndex();
        int lastPercent = 0;
        for (int i = 0; i <= maxIndex; i++) {
            final Cursor2 cur = entryAt(i);
            if (cur.getSize() != 0) {
                visitor.visit(i, cur);
            }
            // If maxIndex is 0, this division throws.
            final int percent = (i * 100) / maxIndex;
            if (percent > lastPercent) {
                visitor.onProgress(percent);
                lastPercent = percent;
            }
        }
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////


    private void initBackend(final int maxInstances, final int recordSize, final File file) throws IOException {
        File userFile = null;

        // The .lrt side file of an existing file restores the values too large for the int field.
        if (file != null && file.exists()) {
            userFile = file;
						final File lrtFile = new File(file.getAbsolutePath() + ".lrt");
						if (lrtFile.isFile()) {
							final DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(lrtFile)));
							CacheSerializer.readPairs(stats, dataInputStream);
							dataInputStream.close();
						}
        }
				try {
            try {
                try {
                    // HeapMap is used only when the system property is set; running out of memory
                    // falls back to a file mapping.
                    if (Boolean.getBoolean("zendeno.useHeapMap")) {
                        store = new HeapMap(maxInstances, keyWidth, valueWidth, pointerWidth, recordSize);
                        return;
                    }
                } catch (final OutOfMemoryError e) {
                }
                store = new MappedFileMap(maxInstances, keyWidth, valueWidth, pointerWidth, recordSize, userFile);
            } catch (IllegalArgumentException | IOException e) {
                // Mapping fails with IllegalArgumentException when the table exceeds the
                // int-addressable limit, or with IOException. In either case MappedStore is tried
                // next.
                store = new MappedStore(maxInstances, keyWidth, valueWidth, pointerWidth, recordSize, userFile);
            }

        } catch (IOException e) {
            store = new FileBackedStore(maxInstances, keyWidth, valueWidth, pointerWidth, recordSize, userFile);
        }

        // Only file-backed maps receive the original file, even if it did not exist yet.
        if (store instanceof FileBackedMap) ((FileBackedMap) store).setUserFile(file);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////


    @Override
    public void refresh() {
        store.refresh();
    }

    @Override
    public File getFile() throws IOException {
        final File file = store.getFile();

			// values too large for the int slot are saved beside the file
			final File lrtFile = new File(file.getAbsolutePath() + ".lrt");
			final DataOutputStream dataOutputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(lrtFile)));
			// The large values are saved beside the returned file so that initBackend can read
			// them back.
			CacheSerializer.writePairs(stats, 8, dataOutputStream);
			dataOutputStream.close();

		return file;
	}


    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////


    public int findIndex(final long key, final boolean readOnly) throws IOException {
        // Key 0 marks an empty slot in the hash index, so it is never looked up or inserted.
        if (key == 0) {
            return -1;
        } else {
            return store.findIndex(key, readOnly);
        }
    }

    public int getMaxIndex() {
        return store.getMaxIndex();
    }

    public Cursor2 entryAt(final int index) throws IOException {
        return cursor.setIndex(index);
    }

    public void switchToReadOnly(final boolean writeFile) throws IOException {
        store.switchToReadOnly(writeFile);
    }

    public long readValue(final long key) throws IOException {
        // An index of -1 (not found) reads as 0.
        if (key == -1) return 0;
        return store.readSlotFromFile(key);
    }

    public int findKey(final long linkKey) throws IOException {
        return store.findKey(linkKey);
    }
}

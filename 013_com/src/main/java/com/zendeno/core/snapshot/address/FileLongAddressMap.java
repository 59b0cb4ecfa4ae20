package com.zendeno.core.snapshot.address;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Read-only long-keyed map over a file written by {@link AddressMap#reopen}; keys and values are
 * read from the file instead of native memory.
 */
class FileLongAddressMap extends LongAddressMap {
    private final SlotFile slots;

    FileLongAddressMap(File file, boolean deleteOnClose, Generation generation) throws FileNotFoundException {
        super(true, file.length(), generation);
        slots = new SlotFile(file, deleteOnClose);
    }

    @Override
    protected long readSlot(long offset) throws IOException {
        return slots.readLong(offset * (entrySize + 4));
    }

    @Override
    protected int readValue(long offset) throws IOException {
        return slots.readInt(offset * (entrySize + 4) + entrySize);
    }

    /**
     * The file is opened read-only, so inserting is refused.
     */
    @Override
    public void put(long key, int value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void close() {
        super.close();
        slots.close();
    }
}

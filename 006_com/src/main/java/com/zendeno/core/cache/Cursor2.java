/*
 * Reads and writes the fields of one tree node, stored as one record of the owning PageTable's
 * hash index, where index selects the record. moveTo finds or inserts the record for a key, and
 * setIndex jumps to a record directly. Links are stored plus one so a zeroed record reads -1 for
 * each link, and values too large for the int slot go to the owner's stats map, keyed by record
 * index.
 */
package com.zendeno.core.cache;

import java.io.IOException;

public class Cursor2 implements Cloneable {

    final PageTable owner;
    private int index;

    public Cursor2(final PageTable owner) {
        this.owner = owner;
    }

    final Cursor2 moveTo(final long key) throws IOException {
        // Passes readOnly false, so an absent key is inserted and its fresh slot index is
        // returned.
        index = owner.store.findIndex(key, false);
        return this;
    }

    Cursor2 setIndex(final int index) {
        this.index = index;
        return this;
    }

    public long getSize() throws IOException {
        // Size sits at offset 0 with the slot width; PageTable.visitEntries treats a size of 0 as
        // an unused record.
        return owner.store.readSlot(index, 0);
    }

    /**
     * With widths of 4 and 4 the fields lie at: size 0, left 4, right 8, parent 12, height 16,
     * value 20, position 24, offset 32.
     */
    public long getLeft() {
        return owner.store.readValue(index, owner.pointerWidth) - 1;
    }

    public long getRight() {
        return owner.store.readValue(index, owner.pointerWidth + owner.valueWidth) - 1;
    }

    public long getParent() {
        return owner.store.readValue(index, owner.pointerWidth + owner.valueWidth * 2) - 1;
    }

    public long getHeight() {
        return owner.store.readSlot(index, owner.pointerWidth + owner.valueWidth * 3);
    }

    public long getValue() {
        final long stats = owner.stats.get(index);
        // A positive stats entry overrides the int slot; fastutil maps return 0 for absent keys,
        // so only values stored by setValue take this path.
        if (stats > 0) return stats;

        try {
            return owner.store.readInt(index, owner.pointerWidth * 2 + owner.valueWidth * 3);
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void setSize(final long size) {
        owner.store.writeSlot(index, 0, size);
    }

    public void setLeft(final long v) {
        owner.store.writeValue(index, owner.pointerWidth, v + 1);
    }

    public void setRight(final long v) {
        owner.store.writeValue(index, owner.pointerWidth + owner.valueWidth, v + 1);
    }

    public void setParent(final long v) {
        owner.store.writeValue(index, owner.pointerWidth + owner.valueWidth * 2, v + 1);
    }

    public void setHeight(final long v) {
        owner.store.writeSlot(index, owner.pointerWidth + owner.valueWidth * 3, v);

    }

    public void setValue(final long v) {
        // Values below Integer.MAX_VALUE fit the 4-byte slot; larger ones, such as 3000000000, are
        // kept in stats and the int slot is not written.
        if (v < Integer.MAX_VALUE) {
            try {
                owner.store.writeInt(index, owner.pointerWidth * 2 + owner.valueWidth * 3, (int) v);
            } catch (final IOException e) {
                throw new RuntimeException(e);
            }
        } else {
            owner.stats.put(index, v);
        }

    }

    /**
     * Where the object's record starts in the outgoing stream.
     */
    public long getPosition() {
        try {
            return owner.store.readLong(index, owner.longSlots);
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void setPosition(final long position) {
        try {
            owner.store.writeLong(index, owner.longSlots, position);
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Where the object's entry starts in the dominator file.
     */
    public long getOffset() {
        try {
            return owner.store.readLong(index, owner.longSlots + 8);
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void setOffset(final long offset) {
        try {
            owner.store.writeLong(index, owner.longSlots + 8, offset);
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * PageTable hands out one shared cursor from seek and entryAt, so a caller that must keep a
     * position while that cursor moves takes a copy.
     */
    public final Cursor2 copy() {
        return new Cursor2(owner).setIndex(index);
    }

    public long readKey() {
        try {
            return owner.store.getValue(index);
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }

    public int getIndex() {
        return index;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }


}

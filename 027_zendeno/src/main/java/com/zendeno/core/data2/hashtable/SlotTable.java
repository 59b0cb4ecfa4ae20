/*
 * Gives each key a fixed record in a file-backed open-addressing table and exposes that record's
 * columns through the Slot cursor. Construction picks storage in order: one whole-file mapping,
 * then chunked mapping, then plain file access. A Slot is positioned by key, which inserts the key
 * when absent, or by index. It then reads and writes the key, three link words (left, right,
 * parent), a counter and a depth at fixed column offsets.
 */
package com.zendeno.core.data2.hashtable;

import com.zendeno.core.collections.Compactable;

import java.io.IOException;

public class SlotTable implements Compactable {
	public class Slot implements Cloneable {
		private int slotIndex;

		public Slot() {
		}
	
		/**
		 * FileTableBase.slotOf probes by double hashing and claims the first empty slot for a new
		 * key, so a lookup also inserts; key 0 marks an empty slot and must not be used.
		 */
		private Slot moveToKey(long key) throws IOException {
			slotIndex = tableOf(SlotTable.this).slotOf(key);
			return this;
		}

		private Slot moveToIndex(int index) {
			this.slotIndex = index;
			return this;
		}

		public long getKey() throws IOException {
			return tableOf(SlotTable.this).getKeyWord(slotIndex, 0);
		}

		public long getCounter() {
			return tableOf(SlotTable.this).getKeyWord(
					slotIndex, valueWidthOf(SlotTable.this) + keyWidthOf(SlotTable.this) * 3);
		}

		/**
		 * A positive value in the slot cache takes precedence; otherwise the depth comes from the
		 * 4-byte column after the counter.
		 */
		public long getDepth() {
			long d = slotCacheOf(SlotTable.this).lookup(slotIndex);
			if(d > 0)
				return d;
			try {
				// With both widths 8, the depth column sits at 16 + 24 = 40, the last 4 of the 44
				// overhead bytes.
				return tableOf(SlotTable.this).getIntAt(slotIndex, valueWidthOf(SlotTable.this) * 2 + keyWidthOf(SlotTable.this) * 3);
			} catch(IOException ex) {
				throw new RuntimeException(ex);
			}
		}

		public long getLeft() {
			return tableOf(SlotTable.this).getLinkWord(slotIndex, valueWidthOf(SlotTable.this));
		}

		public long getRight() {
			return tableOf(SlotTable.this).getLinkWord(slotIndex, valueWidthOf(SlotTable.this) + keyWidthOf(SlotTable.this));
		}

		public long getParent() {
			return tableOf(SlotTable.this).getLinkWord(slotIndex, valueWidthOf(SlotTable.this) + keyWidthOf(SlotTable.this) * 2);
		}

		public void setKey(long key) {
			tableOf(SlotTable.this).putKeyWord(slotIndex, 0, key);
		}

		public void setLeft(long v) {
			tableOf(SlotTable.this).putLinkWord(slotIndex, valueWidthOf(SlotTable.this), v);
		}

		public void setRight(long v) {
			tableOf(SlotTable.this).putLinkWord(slotIndex, valueWidthOf(SlotTable.this) + keyWidthOf(SlotTable.this), v);
		}

		public void setParent(long v) {
			tableOf(SlotTable.this).putLinkWord(slotIndex, valueWidthOf(SlotTable.this) + keyWidthOf(SlotTable.this) * 2, v);
		}

		public void setCounter(long val) {
			tableOf(SlotTable.this).putKeyWord(slotIndex, valueWidthOf(SlotTable.this) + keyWidthOf(SlotTable.this) * 3, val);
		}

		public void setDepth(long d) {
			// Depths from Integer.MAX_VALUE up do not fit the int column, so they go to the slot
			// cache, where getDepth finds them first.
			if(d < Integer.MAX_VALUE) {
				try {
					tableOf(SlotTable.this).putIntAt(slotIndex, valueWidthOf(SlotTable.this) * 2 + keyWidthOf(SlotTable.this) * 3, (int)d);
				} catch(IOException ex) {
					throw new RuntimeException(ex);
				}
			} else {
				slotCacheOf(SlotTable.this).store(slotIndex, d);
			}
		}

		/**
		 * Returns a new Slot at the same index that later moves of the pooled Slot do not affect;
		 * use it to keep a slot across another lookup.
		 */
		public final Slot copy() {
			return new Slot().moveToIndex(slotIndex);
		}

		/**
		 * This is the word slotOf compares against the key; zero means no key has claimed the
		 * slot.
		 */
		public long getStatus() {
			try {
				return tableOf(SlotTable.this).getSlotValue(slotIndex);
			} catch(IOException ex) {
				throw new RuntimeException(ex);
			}
		}

		public int index() {
			return slotIndex;
		}

		public Object clone() throws CloneNotSupportedException {
			return copy();
		}
	};

	/**
	 * @param keyWidth
	 *            - number of bytes the key is stored in, must be either 4 or 8
	 * @param valueWidth
	 *            - number of bytes the value is stored in, must be either 4 or 8
	 */
	public SlotTable(int capacity, int keyWidth, int valueWidth) throws IOException {
		assert keyWidth == 4 || keyWidth == 8;
		assert valueWidth == 4 || valueWidth == 8;

		this.keyWidth = keyWidth;
		this.valueWidth = valueWidth;

		// Room for three link columns, the key and counter columns and a 4-byte depth; for
		// example, both widths 8 give 24 + 16 + 4 = 44.
		int slotOverhead = (keyWidth * 3) + (valueWidth * 2) + 4;
		createTable(capacity, slotOverhead);
	}

	private FileTableBase table;
	private final int keyWidth;
	private final int valueWidth;

	/**
	 * One cursor is reused by getSlotForKey, getSlotAt and forEachSlot, so each call repositions
	 * the Slot returned earlier. A caller that needs two slots at once must copy one first.
	 */
	private Slot slotPool = new Slot();

	public Slot getSlotForKey(long key) {
		try {
			return slotPool.moveToKey(key);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

    private SlotCache slotCache = new MemorySlotCache();

	public boolean isInMemory() {
		return table.isMapped();
	}

	public static interface SlotVisitor {
		void visit(Slot slot) throws IOException;
	}

	public void forEachSlot(SlotVisitor visitor) throws IOException {
		for (int i = 0; i < table.capacity(); ++i) {
			Slot slot = getSlotAt(i);
			// Slots whose status word is zero are unused and are not passed to the visitor, which
			// receives the pooled cursor.
			if (slot.getStatus() == 0)
				continue;
			visitor.visit(slot);
		}
	}

	/**
	 * MappedTable throws IllegalArgumentException for tables over Integer.MAX_VALUE bytes, which
	 * leads to chunked mapping. An IOException from either mapped variant ends in
	 * RandomAccessTable, and each attempt makes its own temporary file.
	 */
	private void createTable(int capacity, int slotOverhead) throws IOException {
		try {
			try {
				table = new MappedTable(capacity, keyWidth, valueWidth, slotOverhead);
			} catch (IllegalArgumentException | IOException ex) {
				// the file cannot be mapped as a whole, map it in chunks
				table = new ChunkedMappedTable(capacity, keyWidth, valueWidth, slotOverhead);
			}
		} catch (IOException ex) {
            // mapping failed, fall back to plain file access
            table = new RandomAccessTable(capacity, keyWidth, valueWidth, slotOverhead);
        }
	}

	public void dispose() {
		table.dispose();
	}

	public int slotOf(long key) throws IOException {
		return table.slotOf(key);
	}

	public int capacity() {
		return table.capacity();
	}

	public Slot getSlotAt(int index) throws IOException {
		return slotPool.moveToIndex(index);
	}

	private static FileTableBase tableOf(SlotTable st) {
		return st.table;
	}

	private static int valueWidthOf(SlotTable st) {
		return st.valueWidth;
	}

	private static int keyWidthOf(SlotTable st) {
		return st.keyWidth;
	}

	private static SlotCache slotCacheOf(SlotTable st) {
		return st.slotCache;
	}

} // main class Slottable

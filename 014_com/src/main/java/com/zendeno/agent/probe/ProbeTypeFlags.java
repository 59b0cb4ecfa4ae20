/*
 * Keeps a process-wide two-way map between probe ids and single-bit flags. One shared instance
 * holds the maps and also serves as the lock for every static method. The constructor reserves
 * fixed low bits for built-in ids through bitForId, while allocateBit hands out high bits on
 * demand and release returns them. Any change sets the dirty flag, and write streams the id/bit
 * pairs through writeMap in the format that the DataInput constructor reads back.
 */
package com.zendeno.agent.probe;

import gnu.trove.iterator.TIntIntIterator;
import gnu.trove.iterator.TIntIterator;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ProbeTypeFlags {
    public static final int BIT_0 = 0x00000001;
    public static final int BIT_1 = 0x00000002;
    public static final int BIT_2 = 0x00000004;
    public static final int BIT_3 = 0x00000008;
    public static final int BIT_4 = 0x00000010;
    public static final int BIT_5 = 0x00000020;
    public static final int BIT_6 = 0x00000040;
    public static final int BIT_7 = 0x00000080;
    public static final int BIT_8 = 0x00000100;
    public static final int BIT_9 = 0x00000200;
    public static final int BIT_10 = 0x00000400;
    public static final int BIT_11 = 0x00000800;
    public static final int BIT_12 = 0x00001000;
    public static final int BIT_13 = 0x00002000;
    public static final int BIT_14 = 0x00004000;
    private static final int BIT_15 = 0x00008000;
    private static final int BIT_16 = 0x00010000;
    private static final int BIT_17 = 0x00020000;
    private static final int BIT_18 = 0x00040000;
    private static final int BIT_19 = 0x00080000;
    /**
     * allocateBit starts its search at this bit, so bits it hands out always lie above the BIT_0
     * to BIT_14 range that bitForId reserves.
     */
    private static final int BIT_20 = 0x00100000;

    /** ids of the builtin probes whose bits are reserved up front */
    private static int[] BUILTIN_IDS = new  int[] {
             -1,
             -2,
             -3,
             -5,
             -10,
             -11,
             -12,
             -14,
             -19,
             -32,
             -33,
             -35,
             -36,
             -37,
    };

    /**
     * Sole shared instance; its monitor guards dirty and both maps inside the static methods.
     */
    private static final ProbeTypeFlags instance = new ProbeTypeFlags();
    /**
     * Set by every allocation and release, and cleared only by a non-forced write that reports it.
     */
    private static boolean dirty = false;

    public static void markDirty() {
        synchronized (instance) {
            dirty = true;
        }
    }

    /**
     * With force the map is written unconditionally and with no leading flag. Otherwise a boolean
     * dirty flag comes first, and the map follows only when that flag was true, after which the
     * flag is cleared. The reader must therefore know which of the two layouts was used.
     */
    public static void write(DataOutput dataOutput, boolean force) throws IOException {
        synchronized (instance) {
            if (force) {
                instance.writeMap(dataOutput);
            } else {
                dataOutput.writeBoolean(dirty);
                if (dirty) {
                    dirty = false;
                    instance.writeMap(dataOutput);
                }
            }
        }
    }

    /**
     * Id 0 is never given a bit, and the same return of 0 also means that no free bit was found.
     */
    public static int allocateBit(int id) {
        if (id == 0) {
            return 0;
        }
        synchronized (instance) {
            // Shifting left walks from BIT_20 up to 0x80000000, and the next shift overflows to 0
            // and ends the loop, so twelve bits (20 through 31) are available. A bit counts as
            // free when its lookup yields Trove's default no-entry value, 0.
            for (int bit = BIT_20; bit != 0; bit <<= 1) {
                if (instance.bitToId.get(bit) == 0) {
                    instance.bitToId.put(bit, id);
                    instance.idToBit.put(id, bit);
                    dirty = true;
                    return bit;
                }
            }
            return 0;
        }
    }

    public static void release(int id) {
        if (id == 0) {
            return;
        }
        synchronized (instance) {
            // The map is marked dirty even when the id had no bit.
            dirty = true;
            // remove returns 0 when the id had no entry, which is why the reverse removal is
            // guarded.
            int bit = instance.idToBit.remove(id);
            if (bit != 0) {
                instance.bitToId.remove(bit);
            }
        }
    }

    /**
     * The two maps are kept as inverses of each other: every put and remove in this class touches
     * both.
     */
    private TIntIntMap idToBit = new TIntIntHashMap();
    private TIntIntMap bitToId = new TIntIntHashMap();
    /**
     * Filled on the first getIds call and returned as-is on later calls.
     */
    private int[] cachedIds;

    /**
     * Ids for which bitForId gives 0 are skipped, so such an id gets no mapping at all.
     */
    public ProbeTypeFlags() {
        for (int id : BUILTIN_IDS) {
            int bit = ProbeTypeFlags.bitForId(id);
            if (bit != 0) {
                this.idToBit.put(id, bit);
                this.bitToId.put(bit, id);
            }
        }
    }

    public ProbeTypeFlags(DataInput dataInput, int keySize) throws IOException {
        // Reads the stream produced by writeMap: each true boolean is followed by an id and its
        // bit, and a false boolean ends the list.
        while (dataInput.readBoolean()) {
            int id = dataInput.readInt();
            int bit = dataInput.readInt();
            this.idToBit.put(id, bit);
            this.bitToId.put(bit, id);
        }
    }

    /**
     * Pairs come out in the hash map's iteration order, and the false terminator is written even
     * when the map is empty.
     */
    private void writeMap(DataOutput dataOutput) throws IOException {
        TIntIntIterator iterator = this.idToBit.iterator();
        while (iterator.hasNext()) {
            iterator.advance();
            dataOutput.writeBoolean(true);
            dataOutput.writeInt(iterator.key());
            dataOutput.writeInt(iterator.value());
        }
        dataOutput.writeBoolean(false);
    }

    /**
     * Returns 0 for an id that has no bit; getId likewise returns 0 for an unmapped bit.
     */
    public int getBit(int id) {
        return this.idToBit.get(id);
    }

    public int getId(int bit) {
        return this.bitToId.get(bit);
    }

    /**
     * The keys come in hash-set order, and callers share the cached array itself.
     */
    public int[] getIds() {
        if (this.cachedIds == null) {
            this.cachedIds = new int[this.idToBit.size()];
            int i = 0;
            TIntIterator iterator = this.idToBit.keySet().iterator();
            while (iterator.hasNext()) {
                this.cachedIds[i++] = iterator.next();
            }
        }
        return this.cachedIds;
    }

    // maps a builtin probe id to its reserved bit
	public static int bitForId(int id) {
        // Fixed table for built-in ids; for example, -10 yields BIT_5 (0x20). -4 and any id not
        // listed map to 0, meaning no reserved bit.
        switch (id) {
            case -37: return BIT_14;
            case -36: return BIT_13;
            case -35: return BIT_12;
            case -33: return BIT_11;
            case -32: return BIT_10;
            case -19: return BIT_9;
            case -14: return BIT_8;
            case -12: return BIT_7;
            case -11: return BIT_6;
            case -10: return BIT_5;
            case -5: return BIT_4;
            case -4: return 0;
            case -3: return BIT_2;
            case -2: return BIT_1;
            case -1: return BIT_0;
            default: return 0;
        }
    }
}

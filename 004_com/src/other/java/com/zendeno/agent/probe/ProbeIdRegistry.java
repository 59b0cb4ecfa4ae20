/*
 * Keeps a two-way map between probe ids and single-bit flags. The map is seeded with fixed bits
 * for known ids and extended at run time by allocateBit. All static methods lock on the one shared
 * INSTANCE. Allocating or releasing a bit sets the dirty flag, and save writes the id/bit pairs
 * either every time (full) or only when dirty. The stream form is a run of (true, id, bit) entries
 * closed by false, which is what the DataInput constructor reads back.
 */
package com.zendeno.agent.probe;

import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.iterator.TIntIntIterator;
import gnu.trove.map.TIntIntMap;
import gnu.trove.iterator.TIntIterator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ProbeIdRegistry {

    public static final int FLAG_1 = 1;
    public static final int FLAG_2 = 2;
    public static final int FLAG_4 = 4;
    public static final int FLAG_8 = 8;
    public static final int FLAG_16 = 16;
    public static final int FLAG_32 = 32;
    public static final int FLAG_64 = 64;
    public static final int FLAG_128 = 128;
    public static final int FLAG_256 = 256;
    public static final int FLAG_512 = 512;
    public static final int FLAG_1024 = 1024;
    public static final int FLAG_2048 = 2048;
    public static final int FLAG_4096 = 4096;
    public static final int FLAG_8192 = 8192;
    public static final int FLAG_16384 = 16384;
    public static final int FLAG_32768 = 32768;
    private static final int FLAG_65536 = 1 << 16;
    private static final int FLAG_131072 = 1 << 17;
    private static final int FLAG_262144 = 1 << 18;
    private static final int FLAG_524288 = 1 << 19;
    private static final int FLAG_1048576 = 1 << 20;

    // probe ids that get a fixed bit by default
    private static int[] idPairs = new int[]{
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
            -21
    };

    private static final ProbeIdRegistry INSTANCE = new ProbeIdRegistry();

    /**
     * Set by markDirty, allocateBit and releaseBit. Cleared only by an incremental save that
     * writes the mappings; a full save leaves it as it is.
     */
    private static boolean dirty = false;

    public static void markDirty() {
        synchronized (INSTANCE) {
            dirty = true;
        }
    }

    public static void save( DataOutput output, boolean full ) throws IOException {
        synchronized (INSTANCE) {
            if( full ) {
                INSTANCE.writeMappings(output);
            } else {
                // In the incremental form, a leading flag tells the reader whether a mapping list
                // follows; a full save writes no such flag.
                output.writeBoolean(dirty);
                if( dirty ) {
                    dirty = false;
                    INSTANCE.writeMappings(output);
                }
            }
        }
    }

    public static int allocateBit( int id ) {
        // Id 0 is refused because Trove int maps return 0 for a missing key, so a stored 0 could
        // not be told apart from no entry.
        if( id != 0 ) {
            synchronized (INSTANCE) {
                // Dynamic bits start at 1<<20, above every default bit, and shift left until a
                // free one is found. After 1<<31 the shift yields 0 and the loop ends. So at most
                // 12 bits can be handed out, and a return of 0 means none was free.
                int bit = FLAG_1048576;
                do {
                    if( INSTANCE.bitToId.get(bit) == 0 ) {
                        INSTANCE.bitToId.put(bit, id);
                        INSTANCE.idToBit.put(id, bit);
                        dirty = true;
                        return bit;
                    }
                    bit <<= 1;
                } while( bit != 0 );
            }
        }
        return 0;
    }

    public static void releaseBit( int id ) {
        if( id != 0 ) {
            synchronized (INSTANCE) {
                dirty = true;
                // remove returns 0 when the id had no bit, and then the reverse map is left alone;
                // dirty is set in both cases.
                int bit = INSTANCE.idToBit.remove(id);
                if( bit != 0 ) {
                    INSTANCE.bitToId.remove(bit);
                }
            }
        }
    }

    private TIntIntMap idToBit = new TIntIntHashMap();
    private TIntIntMap bitToId = new TIntIntHashMap();

    private int[] cachedIds;

    /**
     * Seeds both maps from idPairs through defaultBitFor and skips any id whose default bit is 0.
     */
    public ProbeIdRegistry() {
        for( int id : idPairs ) {
            int bit = ProbeIdRegistry.defaultBitFor(id);
            if (bit != 0) {
                idToBit.put(id, bit);
                bitToId.put(bit, id);
            }
        }
    }

    /**
     * The stream must be positioned at the first entry flag. After an incremental save, the caller
     * must first consume the leading dirty flag.
     */
    public ProbeIdRegistry( DataInput input, int version ) throws IOException {
        while(input.readBoolean()) {
            int id = input.readInt();
            int flag = input.readInt();
            idToBit.put(id, flag);
            bitToId.put(flag, id);
        }
    }

    private void writeMappings( DataOutput output ) throws IOException {
        TIntIntIterator iter = idToBit.iterator();
        while( iter.hasNext() ) {
            iter.advance();
            output.writeBoolean(true);
            output.writeInt(iter.key());
            output.writeInt(iter.value());
        }
        output.writeBoolean(false);
    }

    public int getBitForId( int id ) {
        return idToBit.get(id);
    }

    public int getIdForBit( int bit ) {
        return bitToId.get(bit);
    }

    public int[] getIds() {
        // Built from the key set on the first call and returned as the same array afterwards; the
        // element order follows the map's iteration order.
        if( cachedIds == null ) {
            cachedIds = new int[idToBit.size()];
            final TIntIterator internalIter = idToBit.keySet().iterator();
            int i = 0;
            while(internalIter.hasNext()) {
                cachedIds[i++] = internalIter.next();
            }
        }
        return cachedIds;
    }

    public static int defaultBitFor( int id ) {
        // The listed ids map to bits 1 through 32768. -4 and any unlisted id fall through to 0.
        switch (id) {
            case -1:
                return 1;
            case -2:
                return 2;
            case -3:
                return 4;
            case -4:
                break;
            case -5:
                return 16;
            case -10:
                return 32;
            case -11:
                return 64;
            case -12:
                return 128;
            case -14:
                return 256;
            case -19:
                return 512;
            case -21:
                return 32768;
            case -32:
                return 1024;
            case -33:
                return 2048;
            case -35:
                return 4096;
            case -36:
                return 8192;
            case -37:
                return 16384;
        }
        return 0;
    }
}

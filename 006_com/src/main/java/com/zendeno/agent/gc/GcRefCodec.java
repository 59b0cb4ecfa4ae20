package com.zendeno.agent.gc;

/**
 * Unpacks the reference counts of a collection, sent as one long each: the reference kind in the
 * two top bits (soft 0, weak 0x4..., final 0x8..., phantom 0xC...), the collection id in the next
 * 30 bits and the count in the low 32 bits.
 */
public class GcRefCodec {
    private static final long KIND_MASK = 0xC000000000000000L;

    public static int decodeId(long code) {
        return (int) ((code & ~KIND_MASK) >>> 32);
    }

    public static long decodeValue(long code) {
        return code & 0xFFFFFFFFL;
    }

    public static long decodeKind(long code) {
        return code & KIND_MASK;
    }
}

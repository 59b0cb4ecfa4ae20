/*
 * Two-way mapping of a long address; IDENTITY returns the argument unchanged from both encode and
 * decode.
 */
package com.zendeno.core.snapshot;

public interface LongCodec {

    LongCodec IDENTITY = new LongCodec() {
        @Override
        public long encode(long address) { return address; }
        @Override
        public long decode(long address) { return address; }
    };

    long encode(long address);

    long decode(long address);
}

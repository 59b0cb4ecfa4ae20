/*
 * Converts between heap addresses and internal indices, in both directions.
 */
package com.zendeno.core.analysis;

public interface AddressIndexMapper {

    long toInternal(long address);
    long toExternal(long index);

}

/*
 * Maps addresses to internal ids and back unchanged, so an object's internal id is its dump
 * address.
 */
package com.zendeno.core.heap.hprof;

import com.zendeno.core.analysis.AddressIndexMapper;

class IdentityIdMapper implements AddressIndexMapper {

    @Override
    public long toInternal(long address) {
        return address;
    }

    @Override
    public long toExternal(long address) {
        return address;
    }

}

/*
 * Maps heap addresses to internal offsets and back, unchanged in both directions.
 */
package com.zendeno.core.heapdump2;

import com.zendeno.core.analysis.AddressIndexMapper;

class IdentityAddressMapper implements AddressIndexMapper {

    @Override
    public long toInternal(long heapAddress) {
        return heapAddress;
    }

    @Override
    public long toExternal(long offset) {
        return offset;
    }

}

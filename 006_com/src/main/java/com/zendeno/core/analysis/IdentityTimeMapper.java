/*
 * Address mapper that returns each value unchanged in both directions.
 */
package com.zendeno.core.analysis;

final class IdentityTimeMapper implements AddressIndexMapper {


    @Override
    public long toInternal(long time) {
        return time;
    }

    @Override
    public long toExternal(long time) {
        return time;
    }

}

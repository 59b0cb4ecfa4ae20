/*
 * Exposes a string key, which the codec enums match against in fromKey.
 */
package com.zendeno.core.comm.messages;

public interface KeyedValue {

    public String getKey();

}

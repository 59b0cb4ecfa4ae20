/*
 * Exposes a single integer index for an item.
 */
package com.zendeno.core.snapshot;

public interface Indexed {
    int getIndex();
}

/*
 * Exposes one integer count; CountedSetResponse implements it by returning the count it was built
 * with.
 */
package com.zendeno.core.snapshot;

public interface CountProvider {
    int getCount();
}

package com.zendeno.core.util.collections.lookup;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

/**
 * Hash map of values by long id.
 */
public class ClassMap<V> extends Long2ObjectOpenHashMap<V> implements ClassLookup<V> {
}

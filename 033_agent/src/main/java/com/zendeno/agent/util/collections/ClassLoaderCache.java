package com.zendeno.agent.util.collections;

import java.util.WeakHashMap;

/**
 * Map keyed by class loader that holds its keys weakly, so an entry goes away once its loader is
 * collected. Loaders compare by identity.
 */
public class ClassLoaderCache extends WeakHashMap {
}

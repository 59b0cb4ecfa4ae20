/*
 * Declares CacheMarker, an empty public class with no fields or methods.
 */
package com.zendeno.core.heap.collections;

public class CacheMarker {
}

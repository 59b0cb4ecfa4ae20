package com.zendeno.core.heap;

/**
 * Marks the thread records of the heap model (ThreadInfo2).
 */
public interface ThreadRecord {
}

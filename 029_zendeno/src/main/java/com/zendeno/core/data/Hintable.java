package com.zendeno.core.data;

/**
 * Marks a heap reference that carries the heap item it was found in as a lookup hint.
 */
public interface Hintable {
}

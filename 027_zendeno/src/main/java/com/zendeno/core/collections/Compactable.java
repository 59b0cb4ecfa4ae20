package com.zendeno.core.collections;

/**
 * A store that holds memory or temporary files which its owner frees explicitly once it is done.
 */
public interface Compactable {
    void dispose();
}

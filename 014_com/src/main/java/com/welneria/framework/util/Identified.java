package com.welneria.framework.util;

/**
 * An item known by a string identifier, the value that settings store for it.
 */
public interface Identified {
    String getIdentifier();
}

package com.zendeno.core.comm.message;

/**
 * Marks the enumerations of request options that a user picks from a list, each with an id, a
 * label and a key.
 */
public interface Selectable {
}

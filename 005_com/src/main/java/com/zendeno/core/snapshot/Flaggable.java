/*
 * Single-method contract for objects that report a flagged state.
 */
package com.zendeno.core.snapshot;

public interface Flaggable {
   boolean isFlagged();
}

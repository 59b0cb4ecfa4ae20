/*
 * Looks up a class description by its numeric class id.
 */
package com.zendeno.core.snapshot;

public interface ClassDescLookup {
    com.zendeno.core.model.ClassInfo getClassDesc(long id);
}

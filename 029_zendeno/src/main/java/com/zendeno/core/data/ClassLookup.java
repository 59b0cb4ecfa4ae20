package com.zendeno.core.data;

import com.zendeno.core.heap2.ClassRecord;

/**
 * Finds the class record of a class id; the heap analyses, the class registry and the recorded
 * profile sources answer it.
 */
@FunctionalInterface
public interface ClassLookup {

    ClassRecord getClassDesc(long id);
}

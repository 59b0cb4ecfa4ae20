/*
 * Declares a single accessor that returns StackFrame values keyed by long ids.
 */
package com.zendeno.core.comm.payload;

import com.zendeno.core.model.StackFrame;

import java.util.Map;

public interface Resettable {
    public Map<Long, StackFrame> getClassesById();
}

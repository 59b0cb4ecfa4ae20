/*
 * Describes a sampled call frame by its time, line number and caller.
 */
package com.zendeno.core.model;

public interface StackFrame {
    public long getTime();

    public short getLineNumber();

    public StackFrame getCaller();
}

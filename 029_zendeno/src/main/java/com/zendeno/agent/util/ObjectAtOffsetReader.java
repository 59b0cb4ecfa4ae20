/*
 * Subclasses supply readObjectAt, and getObject passes its target and offset straight to it.
 */
package com.zendeno.agent.util;

public abstract class ObjectAtOffsetReader extends UnsafeProxy {
    public abstract Object readObjectAt(Object target, long offset);

    @Override
    public Object getObject(Object target, long offset) {
        return this.readObjectAt(target, offset);
    }
}

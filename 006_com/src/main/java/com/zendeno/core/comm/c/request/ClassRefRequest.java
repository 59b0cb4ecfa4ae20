/*
 * Request that names a target class reference, with an index and a recursive flag. It adds no
 * serialisation, so write falls through to BaseMessage and throws.
 */
package com.zendeno.core.comm.c.request;

import com.zendeno.core.model.ClassRef;

public class ClassRefRequest extends BaseMessage {
    private int index;
    private ClassRef target;
    private boolean recursive;

    public ClassRefRequest(int messageId, int index, ClassRef target, boolean recursive) {
        super(messageId);
        this.index = index;
        this.target = target;
        this.recursive = recursive;
    }

    public ClassRef getTarget() {
        return target;
    }

    public int getIndex() {
        return index;
    }

    public boolean isRecursive() {
        return recursive;
    }
}

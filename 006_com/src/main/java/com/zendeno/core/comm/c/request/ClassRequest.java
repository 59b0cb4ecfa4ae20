/*
 * Request for a target class reference, with an index and a recursive flag. It adds no
 * serialisation of its own.
 */
package com.zendeno.core.comm.c.request;

import com.zendeno.core.model.ClassRef;

public class ClassRequest extends BaseMessage {
    private int index;
    private ClassRef target;
    private boolean recursive;

    /**
     * Shorthand constructor that uses index 1 with recursion enabled.
     */
    public ClassRequest(int messageId, ClassRef target) {
        this(messageId, 1, target, true);
    }

    public ClassRequest(int messageId, int index, ClassRef target, boolean recursive) {
        super(messageId);
        this.index = index;
        this.target = target;
        this.recursive = recursive;
    }

    public ClassRef getTarget() {
        return target;
    }

    public boolean isRecursive() {
        return recursive;
    }

    public int getIndex() {
        return index;
    }
}

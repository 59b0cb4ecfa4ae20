/*
 * Adapts an array walk to the walker's callback: each reference the visit reports is passed on
 * with false as the second argument, and visit always returns true, so every slot is seen.
 */
package com.zendeno.core.backref.path;

import com.zendeno.core.analysis.ObjectVisitor;

import java.io.IOException;

/**
 * Visitor that iterates elements sequentially, dropping slot index.
 */
class ArrayElementVisitor extends ObjectVisitor {
    final CollectionRefWalker owner;
    final ValueCallback callback;

    ArrayElementVisitor(CollectionRefWalker owner, ValueCallback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public boolean visit(int objectId, int index, boolean isSlotStart) throws IOException {
        callback.visit(objectId, false);
        return true;
    }
}

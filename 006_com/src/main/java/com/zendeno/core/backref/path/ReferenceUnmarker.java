package com.zendeno.core.backref.path;

import com.zendeno.core.analysis.ObjectVisitor;

import java.io.IOException;

/**
 * Adapts an ObjectVisitor to a ValueCallback: each referenced object id is passed on with primary
 * set to false, and visit always returns true.
 */
class ReferenceUnmarker extends ObjectVisitor {
    final CollectionRefWalker owner;
    final ValueCallback visitor;

    ReferenceUnmarker(CollectionRefWalker owner, ValueCallback visitor) {
        this.owner = owner;
        this.visitor = visitor;
    }

    @Override
    public boolean visit(int objectId, int fieldIndex, boolean flagged) throws IOException {
        this.visitor.visit((long)objectId, false);
        return true;
    }
}

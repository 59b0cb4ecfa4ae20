/*
 * Adapts an ObjectVisitor to a ValueCallback: each referenced object id is passed on with primary
 * set to true, and visit always returns true.
 */
package com.zendeno.core.backref.path;

import com.zendeno.core.analysis.ObjectVisitor;

import java.io.IOException;

class ReferenceMarker extends ObjectVisitor {
    final CollectionRefWalker owner;
    final ValueCallback visitor;

    ReferenceMarker(CollectionRefWalker owner, ValueCallback visitor) {
        this.owner = owner;
        this.visitor = visitor;
    }

    @Override
    public boolean visit(int objectId, int fieldIndex, boolean flagged) throws IOException {
        this.visitor.visit((long)objectId, true);
        return true;
    }
}

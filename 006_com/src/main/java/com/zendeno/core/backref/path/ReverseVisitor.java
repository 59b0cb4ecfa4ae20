/*
 * Forwards only primary values to the wrapped callback, passing them on as non-primary;
 * non-primary values are dropped.
 */
package com.zendeno.core.backref.path;

import java.io.IOException;

class ReverseVisitor implements ValueCallback {
    private final ValueCallback visitor;

    public ReverseVisitor(ValueCallback visitor) {
        this.visitor = visitor;
    }

    @Override
    public void visit(long objectId, boolean primary) throws IOException {
        if (primary) {
            this.visitor.visit(objectId, false);
        }

    }
}

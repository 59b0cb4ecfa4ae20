/*
 * Turns each value reported through ValueCallback into a COLLECTION_CONTENT PathStep tied to the
 * source entry's id and context, attaches the heap object read through the owner's reader, and
 * adds the step to the shared collected set.
 */
package com.zendeno.core.backref.path;

import com.zendeno.core.model.PathStep;
import com.zendeno.core.model.ReferenceEntry;
import com.zendeno.core.model.ReferenceKind;

import java.io.IOException;
import java.util.Set;

class ContentCollector implements ValueCallback {
    final CollectionRefWalker owner;
    final ReferenceEntry source;
    final Set collected;
    int index;

    ContentCollector(CollectionRefWalker owner, ReferenceEntry source, Set collected) {
        this.owner = owner;
        this.source = source;
        this.collected = collected;
        this.index = 0;
    }

    @Override
    public void visit(long objectId, boolean primary) throws IOException {
        // index++ numbers the steps 0, 1, 2 in call order; the primary flag is not used.
        PathStep step = new PathStep(ReferenceKind.COLLECTION_CONTENT, this.source.getId(), Long.valueOf(0L), this.index++, this.source.getContext());
        step.setHeapObject(this.owner.reader.createItem(this.owner.reader.getHeapItem((int)objectId), false));
        this.collected.add(step);
    }
}

/*
 * For each referenced object, follows a chain of linked entries through the owner's readFieldSlots
 * with fieldName, and for each entry whose slots were found reports the first slot as primary and
 * the second as non-primary.
 */
package com.zendeno.core.backref.path;

import com.zendeno.core.analysis.ObjectVisitor;
import com.zendeno.core.collections.api.sets.IntHashSet;
import com.zendeno.core.collections.api.sets.IntSet;

import java.io.IOException;

class ReferenceWalker extends ObjectVisitor {
    final CollectionRefWalker owner;
    final String fieldName;
    final ValueCallback visitor;
    IntSet seen = new IntHashSet();

    ReferenceWalker(CollectionRefWalker owner, String fieldName, ValueCallback visitor) {
        this.owner = owner;
        this.fieldName = fieldName;
        this.visitor = visitor;
    }

    @Override
    public boolean visit(int objectId, int fieldIndex, boolean flagged) throws IOException {
        // Cleared on each call, so the cycle guard covers one chain only.
        this.seen.clear();
        TraversalState state = null;

        // follow the chain of linked entries until it ends or runs into an already seen one
        for(int current = objectId; current != -1 && this.seen.add(current); current = state.next) {
            // Each read yields both slots and the next entry; a next of -1 ends the loop.
            state = this.owner.readFieldSlots(current, this.fieldName);
            if (state.found) {
                this.visitor.visit((long)state.first, true);
                this.visitor.visit((long)state.second, false);
            }
        }

        return true;
    }
}

package com.zendeno.core.values;

import com.zendeno.core.analysis.ObjectVisitor;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Visitor that stores each reference index into its ArrayValueList. When descriptors exist it sets
 * the pre-filled slot at the element index, otherwise it appends, and on any visit it marks the
 * owner complete.
 */
class SetCollector extends ObjectVisitor {

    final ArrayValueList owner;
    final ArrayList descriptors;

    SetCollector(ArrayValueList owner, ArrayList descriptors) {
        this.owner = owner;
        this.descriptors = descriptors;
    }

    @Override
    public boolean visit(int referenceIndex, int indexOfElement, boolean continuation) throws IOException {
        if (descriptors == null) {
            owner.references.add((long)referenceIndex);
        } else {
            owner.references.set(indexOfElement, (long)referenceIndex);
        }
        owner.complete = true;
        return true;
    }
}

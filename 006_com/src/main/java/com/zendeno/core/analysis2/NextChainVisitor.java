/*
 * Follows one step of a HashMap bucket chain. accept clears the shared slot to -1, and visit
 * stores the index referenced through the next field and returns false. After a walk the slot
 * therefore holds the next entry, or -1 at the end of the chain. computeCollisionPercent loops on
 * this slot to count chain lengths.
 */
package com.zendeno.core.analysis2;

import com.zendeno.core.analysis.ObjectRecord;
import com.zendeno.core.analysis.ObjectVisitor;

import java.io.IOException;

class NextChainVisitor extends ObjectVisitor {
    final int[] found;
    final int nextFieldIdx;
    final HashMapInspection owner;

    NextChainVisitor(HashMapInspection owner, int[] found, int nextFieldIdx) {
        super();
        this.owner = owner;
        this.found = found;
        this.nextFieldIdx = nextFieldIdx;
    }

    @Override
    public boolean accept(ObjectRecord item) throws IOException {
        found[0] = -1;
        return true;
    }

    @Override
    public boolean visit(int srcIndex, int refIndex, boolean weak) throws IOException {
        if (refIndex == nextFieldIdx) {
            found[0] = srcIndex;
            return false;
        }
        else {
            return true;
        }
    }

}

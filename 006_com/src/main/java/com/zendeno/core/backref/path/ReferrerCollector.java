/*
 * Gathers object ids into a shared IdSet: accept adds the object id of the class dump that the
 * snapshot's class entries map to the record's class, and visit adds each referenced id that is
 * non-negative and not flagged.
 */
package com.zendeno.core.backref.path;

import com.zendeno.core.analysis.ObjectRecord;
import com.zendeno.core.analysis.ObjectVisitor;
import com.zendeno.core.model.ClassDump;
import com.zendeno.core.util.collections.ids.IdSet;

class ReferrerCollector extends ObjectVisitor {
    final RetainedSizeCalculator2 owner;
    final IdSet collected;

    ReferrerCollector(RetainedSizeCalculator2 owner, IdSet collected) {
        this.owner = owner;
        this.collected = collected;
    }

    @Override
    public boolean accept(ObjectRecord record) {
        if (record.getClassInfo() != null) {
            ClassDump classDump = (ClassDump)this.owner.snapshot.getClassEntries().get(record.getClassInfo());
            if (classDump != null) {
                // The class is listed next to the record's own references; traverse uses the whole
                // set as the object's child list.
                this.collected.add((int)classDump.getObjectId());
            }
        }

        return true;
    }

    @Override
    public boolean visit(int objectId, int fieldIndex, boolean flagged) {
        if (objectId >= 0 && !flagged) {
            this.collected.add(objectId);
        }

        return true;
    }
}

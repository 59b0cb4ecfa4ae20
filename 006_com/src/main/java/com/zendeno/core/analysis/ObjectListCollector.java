/*
 * Walks object records to collect every reference to one target id as ReferenceEntry values. Class
 * records are answered by the class dump's addReferencesTo, and returning false skips their
 * references. For any other record, accept builds the referring item, and visit adds an entry for
 * each offset equal to targetId. Each entry records the field kind, the referrer's object id, 0
 * and the field index.
 */
package com.zendeno.core.analysis;

import com.zendeno.core.model.ClassDump;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.HeapItemType;
import com.zendeno.core.model.ReferenceEntry;

import java.io.IOException;
import java.util.Collection;

class ObjectListCollector extends ObjectVisitor {

    final int targetId;
    final Collection results;

    private HeapItemDump cachedItem;
    final HeapAnalysis owner;

    ObjectListCollector(HeapAnalysis owner, int targetId, Collection results) {
        this.owner = owner;
        this.targetId = targetId;
        this.results = results;
    }

    @Override
    public boolean accept(ObjectRecord record) throws IOException {
        if (record.getKind() == HeapItemType.CONCRETE_CLASS) {
            ((ClassDump) this.owner.getClassEntries().get(record.getClassInfo())).addReferencesTo(this.targetId, this.results);
            return false;
        }
        this.cachedItem = this.owner.createItem(record, false);
        return true;
    }

    @Override
    public boolean visit(int offset, int index, boolean abort) throws IOException {
        if (offset == this.targetId) {
            ReferenceEntry ref = new ReferenceEntry(this.owner.fieldKindOf(this.cachedItem), Long.valueOf(this.cachedItem.getObjectId()), Long.valueOf(0L), index, this.cachedItem);
            this.results.add(ref);
        }
        return true;
    }

}

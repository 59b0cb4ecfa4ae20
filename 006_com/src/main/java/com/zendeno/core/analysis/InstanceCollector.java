/*
 * Walks object records to gather path steps into objects whose offsets belong to the matcher set.
 * For a concrete class record, accept lets the owner collect its fields and skips its references.
 * For any other record, accept builds the referring item once so each later visit call can reuse
 * it. visit adds a PathStep carrying the field index and the loaded target for each matching
 * offset, and always continues.
 */
package com.zendeno.core.analysis;

import com.zendeno.core.model.ClassDump;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.HeapItemType;
import com.zendeno.core.model.PathStep;
import com.zendeno.core.collections.api.sets.IntSet;

import java.io.IOException;
import java.util.Collection;

class InstanceCollector extends ObjectVisitor {

    final Collection results;
    final IntSet matcher;

    /**
     * Set by accept and read by the visit calls that follow for the same record.
     */
    private HeapItemDump cachedItem;
    final HeapAnalysis owner;

    InstanceCollector(HeapAnalysis owner, Collection results, IntSet matcher) {
        this.owner = owner;
        this.results = results;
        this.matcher = matcher;
    }

    @Override
    public boolean accept(ObjectRecord record) throws IOException {
		if (record.getKind() == HeapItemType.CONCRETE_CLASS) {
			owner.collectFields(results, (ClassDump) owner.getClassEntries().get(record.getClassInfo()),
					matcher);
			return false;
		}
		cachedItem = owner.createItem(record, false);
		return true;
	}

    @Override
    public boolean visit(int offset, int index, boolean abort) throws IOException {
        if (this.owner.isInSet(offset, this.matcher)) {
            PathStep ref = new PathStep(this.cachedItem,
                                        this.owner.fieldKindOf(this.cachedItem),
                                        index);
            ref.setHeapObject(this.owner.loadItemAt(offset, false));
            this.results.add(ref);
        }
        return true;
    }

}

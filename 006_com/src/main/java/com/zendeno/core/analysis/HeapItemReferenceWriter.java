/*
 * Writes each heap object and its outgoing references into the owner's output stream, and
 * registers each resolved reference in the owner's result cache. onReference starts an object: it
 * stores where the object's record begins, sets currentId from the entry cache, and writes the
 * record followed by its id. Each later onObject call writes an optional index and then one of
 * three values: the target's entry index, -1 for a null or unresolved target, or the forced form.
 */
package com.zendeno.core.analysis;

import com.zendeno.core.cache.Cursor2;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.HeapItemType;

import java.io.IOException;

public class HeapItemReferenceWriter implements ObjectSink {

    boolean sorted;
    int currentId;
    int currentIndex;
    public long ids;

    final HeapAnalysis owner;

    public HeapItemReferenceWriter(HeapAnalysis owner, boolean sorted) {
        this.owner = owner;
        // Stays -1 until onReference supplies the cached index of the object being written.
        this.currentId = -1;
        this.sorted = sorted;
    }

	@Override
	public void onObject(HeapItemDump item, long offset, boolean force,
			int index) throws IOException {
		if (offset == 0L) {
            // While currentIndex is -1, a null target writes nothing at all.
            if (this.currentIndex != -1) {
                if (index != -1) {
                    this.owner.outgoingStream.writeInt(index);
                }
                this.owner.outgoingStream.writeInt(-1);
            }
        } else {
			int entry = this.owner.entryCache.findIndex(offset, this.sorted);
            if (entry == -1) {
                if (this.currentIndex != -1) {
                    if (index != -1) {
                        this.owner.outgoingStream.writeInt(index);
                    }
                    this.owner.outgoingStream.writeInt(-1);
                }
            } else {
                this.owner.resultCache.addReference(this.currentId, entry, force);
				// For forced references, entry 0 becomes -3 and entry 4 becomes -7, so forced
				// values stay below -2 and apart from -1.
				if (index != -1) {
					this.owner.outgoingStream.writeInt(index);
				}
				// forced references are written as -3 - entry
				this.owner.outgoingStream.writeInt(force ? (-3 - entry) : entry);
            }
        }
    }

    @Override
    public boolean acceptsKind(HeapItemType kind) {
        return true;
    }

    @Override
    public void onReference(HeapItemDump item, int id) throws IOException {
        this.currentIndex = id;
        Cursor2 cachedCursor = this.owner.entryCache.seek(item.getId());
        this.currentId = cachedCursor.getIndex();
        // Stores the raw output's byte count before the record is written, marking where this
        // object's record starts.
        cachedCursor.setPosition(owner.rawOutput.getCount());
        ObjectRecord.write(item, owner.outgoingStream, owner, ids);
        owner.outgoingStream.writeInt(id);
    }

}

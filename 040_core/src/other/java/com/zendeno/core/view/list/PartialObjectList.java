/*
 * Presents one heap object as an InstanceDump whose contents come only from its constructors,
 * never from a dump reader. The short constructor copies the source header and leaves the object
 * without data. The longer one also fills one slot per field, taking reference fields from the
 * heap's outgoing references and other fields from an earlier item when one is given.
 * hasNonNullReferences reports the partial flag set along the way.
 */
package com.zendeno.core.view.list;

import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.util.collections.lookup.ClassLookup;
import com.zendeno.core.analysis.DumpVisitor;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapEntry;
import com.zendeno.core.analysis.ObjectVisitor;
import com.zendeno.core.heap.ClassInfo;
import com.zendeno.core.heap.FieldInfo;
import com.zendeno.core.heap.HeapItem;
import com.zendeno.core.heap.InstanceDump;

import java.io.IOException;
import java.util.ArrayList;

import net.sf.retrotranslator.runtime.java.lang._Long;

public class PartialObjectList
    extends InstanceDump
{
    /**
     * In the full constructor, true when at least one outgoing reference was written into the
     * field slots; the header-only constructor copies the source's own partial flag.
     */
    private boolean partial;

    public PartialObjectList(ClassLookup<ClassInfo> classInfo, HeapEntry source) {
        super(classInfo, null);
        initFromSource(source);
        partial = source.isPartial();
    }

    private void initFromSource(HeapEntry source) {
        classId = source.getClassDesc().getId();
        type = source.getType();
        instanceCount = source.getInstanceCount();
        staticCount = source.getStaticCount();
        allocationTime = source.getAllocationTime();
        id = source.getId();
        // Header-only state: the data is marked absent until a constructor fills the field slots.
        setNoData(true);
    }

    public PartialObjectList(final ClassLookup<ClassInfo> classInfo, final HeapEntry source, HeapAnalysis heap, HeapItem oldItem) throws IOException {
        super(classInfo, null);
        initFromSource(source);
        ArrayList<FieldInfo> fields = source.getClassDesc().getAllFields();
        int fieldCount = fields.size();
        // Every slot must exist before addItemsFor runs, because the visitor writes with
        // data.set(fieldIndex), which needs the index to be present already.
        data.ensureCapacity(fieldCount);
        for (int i = 0; i < fieldCount; i++) {
            // Reference slots start as NO_ID_BOXED and keep it unless an outgoing reference names that
            // field index.
            if (source.getClassDesc().getAllFields().get(i).isReference()) {
                data.add(HeapAnalysis.NO_ID_BOXED);
            }
            else if (oldItem != null) {
                data.add(oldItem.getData().get(i));
            }
            else {
                data.add(null);
            }
        }

        // Reset before the visit, so the flag ends true only when the visitor is called at least
        // once.
        partial = false;

        // fill in the outgoing references of this object
        heap.addItemsFor(source.getObjectId(), new ObjectVisitor() {
            public boolean visit(int objectId, int fieldIndex, boolean weak) throws IOException {
                // fieldIndex selects the slot; the object id is boxed as a Long, matching the
                // other reference slots.
                data.set(fieldIndex, _Long.valueOf(objectId));
                partial = true;
                return true;
            }
        });

        if (oldItem != null) {
            // Passing an earlier item marks this object.
            marked = true;
        }

        dataLoaded = true;
        setNoData(false);
    }

    protected void readBody(DumpVisitor visitor) throws IOException {
        // Data exists only from construction, so reading a body from a dump is unsupported, as is
        // loading from a command reader below.
        throw new UnsupportedOperationException();
    }

    protected void loadData(CommandReader reader) throws IOException {
        throw new UnsupportedOperationException();
    }

    public boolean hasNonNullReferences() {
        return partial;
    }
}

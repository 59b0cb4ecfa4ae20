/*
 * Base for heap instance items: it reads an instance header from heap storage and leaves the field
 * data to the subclass's readData. The resolved class descriptor supplies the ordered list of all
 * instance fields. A HeapRef index selects a field in that list, and the references list holds one
 * entry per field at the same position. The display methods turn a field into markup text, and
 * collectRefs and isExpandable scan the object-typed fields for ids.
 */
package com.zendeno.core.data;

import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.core.util.collections.index.HeapIndex;
import com.zendeno.core.data2.AbstractHeapReader;
import com.zendeno.core.data2.records.ItemVisitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.sf.retrotranslator.runtime.java.lang._Long;

public abstract class InstanceDump extends HeapItemDump {
    public InstanceDump(HeapIndex<ClassData> index, HeapObjectRef ref) {
        super(index, ref);
        setKind(TypeTag.INSTANCE_OF_CLASS);
    }

    protected abstract void readData(ItemVisitor visitor) throws IOException;

    /**
     * Pads the inherited list with nulls until it has one slot per instance field and stores it
     * back in references, so index i can be read for every field; e.g. three fields and one stored
     * value give [v, null, null].
     */
    public ArrayList<Object> getReferences() {
        ArrayList<Object> list = super.getReferences();
        if (list == null)
            list = new ArrayList<Object>();
        while(list.size() < resolveClassDesc().getAllInstanceFields().size())
            list.add(null);
        references = list;
        return list;
    }

    /**
     * True once any object-typed field holds a non-zero id; non-object fields are skipped but
     * still advance i, so it stays aligned with references. A list shorter than the field list is
     * reported to standard error and yields false.
     */
    public boolean isExpandable() {
        try {
            int i = 0;
            for(FieldInfo fi : resolveClassDesc().getAllInstanceFields()) {
                if (fi.isObjectType()) { // has an object id
                    long oId = (Long) getReferences().get(i);
                    if (oId != 0)
                        return true;
                }
                i++;
            }
            return false;
        } catch (IndexOutOfBoundsException iobe) {
            System.err.println("InstanceDump.hasReferences: "+iobe);
            return false;
        }
    }

    /**
     * The storage reads must follow the record layout: mapped item id, object id, sequence,
     * shallow size, retained size, then the subclass data.
     */
    public void dumpTo(AbstractHeapReader reader, ItemVisitor visitor, boolean b) throws IOException {
        this.reader = reader.getStorage();
        id = reader.mapId(this.reader.readId());
        objectId = this.reader.readId();
        sequence = this.reader.readId();
        shallowSize = this.reader.readInt();
        // allocation records might not contain a shallow size
        if (shallowSize == 0)
            shallowSize = resolveClassDesc().getInstanceSize();
        retainedSize = this.reader.readInt();
        readData(visitor);
    }

    public String describeFor(HeapRef heapRef) {
        FieldInfo fieldInfo = resolveClassDesc().getAllInstanceFields().get(heapRef.getIndex());
        StringBuffer result = new StringBuffer("<html>");
        result.append(SignatureParser.getVerbose(fieldInfo.getSignature()));
        result.append(" <b>").append(fieldInfo.getName()).append("</b>");
        ClassData definingClass = fieldInfo.getDefiningClass();
        // Compares this item's id with the defining class id; when they differ, a gray "declared
        // by" note is appended.
        if (id != definingClass.getClassId())
            result.append(" <font color=\"808080\">(declared by ").append(definingClass.getName()).append("</font>)");;
        return result.toString();
    }

    public String formatValue(HeapRef heapRef, boolean appendDeclaringClass) {
        FieldInfo fieldInfo = resolveClassDesc().getAllInstanceFields().get(heapRef.getIndex());
        StringBuffer result = new StringBuffer();
        result.append("{").append(fieldInfo.getName()).append(":bold} of ");
        result.append(getDescription());
        // Compares the class descriptors by reference, so the gray suffix appears only when the
        // caller asks for it and the field is declared by another class.
        if (appendDeclaringClass && resolveClassDesc() != fieldInfo.getDefiningClass()) {
            result.append(" {(declared by ").append(fieldInfo.getDefiningClass().getName()).append(')').append(":f:(128,128,128)}");
        }
        return result.toString();
    }

    public String formatKind(boolean displayAsValue) {
        if (displayAsValue) {
            return "{"+getDescription()+":bold}";
        }
        return getDescription();
    }

    public String formatReference(HeapRef heapRef, boolean plain, boolean appendDeclaringClass) {
        FieldInfo fieldInfo = resolveClassDesc().getAllInstanceFields().get(heapRef.getIndex());
        StringBuffer result = new StringBuffer();
        if (plain)
            result.append(fieldInfo.getName());
        else {
            result.append("{").append(fieldInfo.getName()).append(":bold}");
        }

        if (appendDeclaringClass && resolveClassDesc() != fieldInfo.getDefiningClass()) {
            result.append(" {(declared by ").append(fieldInfo.getDefiningClass().getName()).append(')').append(":f:(128,128,128)}");
        }
        result.append(' ');
        return result.toString();
    }

    public ClassData getClassDescFor(HeapRef heapRef) {
        return resolveClassDesc().getAllInstanceFields().get(heapRef.getIndex()).getDefiningClass();
    }

    /**
     * Adds one INSTANCE_FIELD reference, carrying this item's id and the field index, for each
     * object-typed field whose stored id equals refdId; e.g. fields [name, next] with next holding
     * 42 and refdId 42 add index 1. A short references list is logged and ends the scan.
     */
    public void collectRefs(long refdId, List<ExtendedHeapRef> collector) {
        try {
            for (int i = 0; i < resolveClassDesc().getAllInstanceFields().size(); i++) {
                if (resolveClassDesc().getAllInstanceFields().get(i).isObjectType()) { // has an object id
                    long oId = (Long) getReferences().get(i);
                    if (oId == refdId)
                        collector.add(new ExtendedHeapRef(ReferenceKind.INSTANCE_FIELD, _Long.valueOf(id), i, this));
                }
            }
        } catch(IndexOutOfBoundsException iobe) {
            System.err.println("InstanceDump.addReferencesTo: "+iobe);
        }
    }
}

/*
 * Holds one object instance read from a heap dump and renders its fields for display. traverse
 * reads the instance header from the analysis object store in a fixed order and then hands off to
 * the subclass's readBody. Field values end up in the data list, one slot per field of the class
 * description, and getData pads that list so the positions line up. The describe, link, style and
 * target methods all look up the field at the profiling event's index in getAllFields, so that
 * index must be a field position in this class.
 */
package com.zendeno.core.heap;

import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.core.analysis.DumpVisitor;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.util.collections.lookup.ClassLookup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * An InstanceDump represents the data of an instance.
 */
public abstract class InstanceDump extends HeapItem {

    public InstanceDump(ClassLookup<ClassInfo> classLookup, ArrayClassInfo arrayClass) {
        super(classLookup, arrayClass);

        // Every instance is typed as a reference, whatever its class.
        setType(FieldType.REFERENCE);
    }

    protected abstract void readBody(DumpVisitor visitor) throws IOException;

    public ArrayList<Object> getData() {
        ArrayList<Object> list = super.getData();
        if (list == null) {
            list = new ArrayList<Object>();
        }

        // Pads with nulls so each field position has a slot; a class with 3 fields and 1 stored
        // value ends with 3 entries. Storing the list back means later calls do not have to pad
        // again.
        while (list.size() < getClassDesc().getAllFields().size()) {
            list.add(null);
        }
        data = list;

        return list;
    }

    /**
     * Returns <code>true</code> if this instance dump holds references, and at least one of them is not
     * <code>0</code>.
     */
    public boolean hasNonNullReferences() {
        try {
            Iterator<FieldInfo> allFields = getClassDesc().getAllFields().iterator();
            for (int i = 0; allFields.hasNext(); i++) {
                FieldInfo field = allFields.next();
                // Index i follows the field iteration order, which matches the slot order in
                // getData.
                if (field.holdsReference() && (Long) getData().get(i) != 0) {
                    return true;
                }
            }
            return false;
        }
        catch (IndexOutOfBoundsException e) {
            System.err.println("InstanceDump.hasReferences: " + e);
            return false;
        }
    }

    public void traverse(HeapAnalysis heapAnalysis, DumpVisitor visitor, boolean rereading) throws IOException {
        reader = heapAnalysis.getObjectStore();
        // The class id goes through mapAddress, while the object and allocation ids are kept as
        // read. The read order class, id, allocation time, instance count, static count must match
        // the stream.
        classId = heapAnalysis.mapAddress(reader.readId());
        id = reader.readId();
        allocationTime = reader.readId();
        instanceCount = reader.readInt();
        // A zero count falls back to the class's instance size.
        if (instanceCount == 0) {
            instanceCount = getClassDesc().getInstanceSize();
        }

        staticCount = reader.readInt();
        readBody(visitor);
    }

    public String describe(ProfilingEvent profilingEvent) {
        FieldInfo field = (FieldInfo) getClassDesc().getAllFields().get(profilingEvent.getIndex());
        StringBuffer text = new StringBuffer("<html>");
        text.append(SignatureParser.getVerbose(field.getSignature()));
        text.append(" <b>");
        text.append(field.getName());
        text.append("</b>");

        ClassInfo declaringClass = field.getDeclaringClass();
        // Compares ids here, whereas getLink and getLinkStyle compare the class description object
        // itself.
        if (classId != declaringClass.getId()) {
            text.append(" <font color=\"808080\">(declared by ");
            text.append(declaringClass.getName());
            text.append("</font>)");
        }
        return text.toString();
    }

    public DisplayName getLink(ProfilingEvent profilingEvent, boolean showDeclaringClass) {
        FieldInfo field = (FieldInfo) getClassDesc().getAllFields().get(profilingEvent.getIndex());

        StringBuffer link = new StringBuffer();
        link.append("{");
        link.append(field.getName());
        // For a field named next on type Node, this produces "{next:bold} of Node" before any
        // declaring-class suffix is added.
        link.append(":bold} of ");
        link.append(getTypeName());

        if (showDeclaringClass && getClassDesc() != field.getDeclaringClass()) {
            link.append(" {(declared by ");
            link.append(field.getDeclaringClass().getName());
            link.append(')');
            link.append(":f:(128,128,128)}");
        }

        return new DisplayName(field.getName(), link.toString());
    }

    public DisplayName getLinkStyle(ProfilingEvent profilingEvent, boolean plainField,
            boolean showDeclaringClass) {
        FieldInfo field = (FieldInfo) getClassDesc().getAllFields().get(profilingEvent.getIndex());

        StringBuffer style = new StringBuffer();
        // Only the bold markup depends on plainField; the gray declared-by suffix is added the
        // same way in both cases.
        if (plainField) {
            style.append(field.getName());
        } else {
            style.append("{");
            style.append(field.getName());
            style.append(":bold}");
        }

        if (showDeclaringClass && getClassDesc() != field.getDeclaringClass()) {
            style.append(" {(declared by ");
            style.append(field.getDeclaringClass().getName());
            style.append(')');
            style.append(":f:(128,128,128)}");
        }
        style.append(' ');

        return new DisplayName(field.getName(), style.toString());
    }

    /**
     * {@inheritDoc}
     */
    public String getSummary(boolean bold) {
        if (bold) {
            return "{" + getTypeName() + ":bold}";
        } else {
            return getTypeName();
        }
    }

    /**
     * Returns the class that declares the field, which can be a superclass of this instance's
     * class.
     */
    public ClassInfo getTarget(ProfilingEvent profilingEvent) {
        FieldInfo field = (FieldInfo) getClassDesc().getAllFields().get(profilingEvent.getIndex());
        return field.getDeclaringClass();
    }

}

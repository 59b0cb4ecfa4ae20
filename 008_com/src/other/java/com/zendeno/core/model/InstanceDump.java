/*
 * Holds the heap dump of one object instance, whose field values sit in a data list indexed in
 * step with its class descriptor's field list. dumpTo reads the header values in stream order and
 * then hands off to the subclass's readFields. The label methods use the context index to fetch
 * that field's Figure and format its name, type and declaring class. The constructor fixes the
 * type tag to instance-of-class.
 */
package com.zendeno.core.model;

import com.zendeno.core.data.TypeTag;

import com.zendeno.core.primitives.LongKeyedMap;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.core.heap.HeapVisitor;
import com.zendeno.core.heap.HeapAccess;

import java.io.IOException;
import java.util.ArrayList;

public abstract class InstanceDump extends HeapItemDump {

    protected abstract void readFields(HeapVisitor heapVisitor) throws IOException;

    public InstanceDump(LongKeyedMap<CallNodeData> classViewMap, TypedRef ti) {
        super(classViewMap, ti);
        setType(TypeTag.INSTANCE_OF_CLASS);
    }

    /**
     * Pads the list with nulls up to the number of descriptor fields and stores it back, so
     * lookups by field position never run past the end. With 4 fields and 2 stored values the
     * result is [v0, v1, null, null]. A longer list is never shortened.
     */
    @Override
    public ArrayList<Object> getData() {
        ArrayList<Object> data = super.getData();
        if (data == null)
            data = new ArrayList<Object>();

        while (data.size() < getClassDesc().getFields().size()) {
            data.add(null);
        }
        this.data = data;
        return data;
    }

    @Override
    public boolean isLeaf() {
        try {
            int fieldIndex = 0;
            for (Object field : getClassDesc().getFields()) {
                if (((Figure) field).isReference()) {
                    Long reference = (Long) getData().get(fieldIndex);
                    if (reference != 0)
                        return true;
                }
                fieldIndex++;
            }
            return false;
        } catch (IndexOutOfBoundsException e) {
            System.err.println("InstanceDump.hasReferences: " + e);
            return false;
        }
    }

    @Override
    public void dumpTo(HeapAccess access, HeapVisitor visitor, boolean deep) throws IOException {
        // Stream order is: instance id (passed through the access's id resolution), class ref,
        // total size as an id-width value, shallow size as an int, flags as an int, then the
        // fields. classRef is set before the shallow-size fallback, which needs getClassDesc.
        stream = access.getStream();
        id = access.resolveId(stream.readId());
        classRef = stream.readId();
        totalSize = stream.readId();
        shallowSize = stream.readInt();
        // A stored shallow size of zero means the class descriptor's instance size applies.
        if (shallowSize == 0)
            shallowSize = getClassDesc().getInstanceSize();
        flags = stream.readInt();
        readFields(visitor);
    }

    @Override
    public String getRefName(ItemContext context) {
        Figure field = (Figure) getClassDesc().getFields().get(context.getIndex());
        // Builds an HTML label from the field's verbose signature and bold name, with an optional
        // gray declared-by note naming the declaring class.
        StringBuilder builder = new StringBuilder("<html>");
        builder.append(SignatureParser.getVerbose(field.getSignature()));
        builder.append(" <b>");
        builder.append(field.getName());
        builder.append("</b>");
        CallNodeData desc = field.getDeclaringClass();
        if (id != desc.getId()) {
            builder.append(" <font color=\"808080\">(declared by ");
            builder.append(desc.getName());
            builder.append("</font>)");
        }
        return builder.toString();
    }

    @Override
    public SortableLabel findReference(ItemContext context, boolean showDeclaringClass) {
        // Uses the {text:style} markup: field "next" of class Node gives "{next:bold} of Node".
        // The gray declared-by part is added only when requested and when the field's declaring
        // class is a different descriptor object.
        Figure field = (Figure) getClassDesc().getFields().get(context.getIndex());
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append(field.getName());
        builder.append(":bold} of ");
        builder.append(getClassName());

        if (showDeclaringClass && getClassDesc() != field.getDeclaringClass()) {
            builder.append(" {(declared by ");
            builder.append(field.getDeclaringClass().getName());
            builder.append(')');
            builder.append(":f:(128,128,128)}");
        }
        return new SortableLabel(field.getName(), builder.toString());
    }

    @Override
    public SortableLabel findReferenceExt(ItemContext context, boolean toString, boolean showDeclaringClass) {
        Figure field = (Figure) getClassDesc().getFields().get(context.getIndex());
        StringBuilder builder = new StringBuilder();
        // With toString true the name stays plain; otherwise it is wrapped in bold markup. A
        // trailing space is appended in both cases.
        if (toString) {
            builder.append(field.getName());
        } else {
            builder.append("{");
            builder.append(field.getName());
            builder.append(":bold}");
        }
        if (showDeclaringClass && getClassDesc() != field.getDeclaringClass()) {
            builder.append(" {(declared by ");
            builder.append(field.getDeclaringClass().getName());
            builder.append(')');
            builder.append(":f:(128,128,128)}");
        }
        builder.append(' ');

        return new SortableLabel(field.getName(), builder.toString());
    }

    @Override
    public String getReferenceLabel(boolean longVersion) {
        if (longVersion)
            return "{" + getClassName() + ":bold}";
        else
            return getClassName();
    }

    @Override
    public CallNodeData getClassDescFor(ItemContext context) {
        // Returns the class that declares the field at the context index, which can differ from
        // this instance's own class descriptor.
        return ((Figure) getClassDesc().getFields().get(context.getIndex())).getDeclaringClass();
    }
}

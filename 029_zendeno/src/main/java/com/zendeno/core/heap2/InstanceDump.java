package com.zendeno.core.heap2;

import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.core.data.ClassLookup;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.ObjectDispatcher;
import com.zendeno.core.engine.ObjectVisitor;
import com.zendeno.core.storage.buffer.AbstractBuffer;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A plain object of a heap dump. Each dump format reads the record itself and hands the instance
 * fields to the visitor in visitFields; objects built from the stored analysis are not read from
 * dump records. For an instance field location, the location depth is the index into the class's
 * instance fields.
 */
public abstract class InstanceDump extends HeapItem {

    protected InstanceDump(ClassLookup snapshot) {
        super(snapshot);
        setType(HeapItemType.INSTANCE);
    }

    protected abstract void visitFields(ObjectVisitor visitor, AbstractBuffer buffer) throws IOException;

    @Override
    public void readRecord(AbstractHeapAnalysis analysis, AbstractHeapAnalysis.VisitMode scope, ObjectVisitor visitor, boolean flag, ObjectDispatcher.TypeHeader header) throws IOException {
        throw new UnsupportedOperationException();
    }

    private FieldInfo getField(FrameLocation2 location) {
        if (location.getStyleSource() != ReferenceType.INSTANCE_FIELD || getClassDesc() == null) {
            return null;
        }
        ArrayList<FieldInfo> fields = getClassDesc().getAllFields();
        if (fields == null || location.getDepth() < 0 || location.getDepth() >= fields.size()) {
            return null;
        }
        return fields.get(location.getDepth());
    }

    @Override
    public String describe(FrameLocation2 location, boolean html) {
        FieldInfo field = getField(location);
        if (field == null) {
            return null;
        }
        if (html) {
            return "<html>" + SignatureParser.getVerbose(field.getSignature()) + " <b>" + field.getName() + "</b>";
        }
        return SignatureParser.getVerbose(field.getSignature()) + " " + field.getName();
    }

    @Override
    public ElementName getReference(FrameLocation2 location, boolean html) {
        FieldInfo field = getField(location);
        if (field == null) {
            return new ElementName(ReferenceType.INSTANCE_FIELD.toString(), "field of " + getClassName());
        }
        return new ElementName(field.getName(), "{" + field.getName() + ":bold} of " + getClassName());
    }

    @Override
    public ElementName findReference(FrameLocation2 location, boolean html, boolean isObject) {
        FieldInfo field = getField(location);
        if (field == null) {
            return REFERENCE_KEY;
        }
        return new ElementName(field.getName(), "{" + field.getName() + ":bold}");
    }

    @Override
    public String toDisplayString(boolean bold) {
        if (bold) {
            return "{" + getClassName() + ":bold}";
        }
        return getClassName();
    }
}

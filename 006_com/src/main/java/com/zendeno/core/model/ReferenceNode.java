/*
 * Base for heap instance nodes whose references line up with the instance fields of their class.
 * loadValues reads the common header from the analysis object store, then hands the rest of the
 * record to readBody in a subclass. The display methods turn a ReferenceDescriptor into text. A
 * descriptor whose type is not a field value shows that type. A field value indexes into
 * getAllInstanceFields to show the field name and, when it differs, the declaring class.
 * describeReference emits HTML, while referenceLabel and referenceStyle emit brace markup such as
 * {name:bold}.
 */
package com.zendeno.core.model;

import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.ObjectHeader;
import com.zendeno.core.analysis.ObjectSink;
import com.zendeno.core.util.collections.lookup.ClassLookup;

import java.io.IOException;
import java.util.ArrayList;

public abstract class ReferenceNode extends HeapItemDump {
    /**
     * Fallback label that referenceStyle returns when the class has no instance field list.
     */
    private static final Label referenceLabel = new Label("reference");

    public ReferenceNode(ClassLookup cm, HeapItemClass cls) {
        super(cm, cls);
        // Every node of this kind is typed as an instance of a class.
        setType(HeapItemType.INSTANCE_OF_CLASS);
    }

    /**
     * Reads the subclass-specific part of the record. loadValues calls it last, after the header
     * fields, and passes on its sink.
     */
    protected abstract void readBody(ObjectSink objectSink) throws IOException;

    /**
     * Pads the reference list with nulls up to the number of instance fields, so index i matches
     * field i; for example, 2 references and 5 fields give 3 trailing nulls. The padded list is
     * stored back into references.
     */
    @Override
    public ArrayList getReferences() {
        ArrayList refs = super.getReferences();
        if (refs == null)
            refs = new ArrayList();

        ArrayList fields = getClassInfo().getAllInstanceFields();
        while (fields != null && refs.size() < fields.size())
            refs.add(null);

        references = refs;
        return refs;
    }

    @Override
    public void loadValues(HeapAnalysis analysis, ObjectSink s2, boolean recycle, ObjectHeader arrayHeader) throws IOException {
        // Read order is fixed by the object store layout: class address, id, retained size, size,
        // allocation time, then subclass body.
        stream = analysis.getObjectStore();
        // The stored class address is passed through mapAddress before it becomes the class id.
        classId = analysis.mapAddress(stream.readCompactLong());
        id = stream.readCompactLong();
        retainedSizeValue = stream.readCompactLong();
        shallowSize = stream.readInt();
        // A stored size of zero means the class's instance size is used instead.
        if (shallowSize == 0)
            shallowSize = getClassInfo().getInstanceSize();
        allocationTime = stream.readInt();
        readBody(s2);
    }

    /**
     * A non-field reference renders as its bold type. A field reference renders as signature, bold
     * name, and a grey declared-by note when the defining class id differs from this object's
     * class id. With no field list it returns the plain text reference.
     */
    @Override
    public String describeReference(ReferenceDescriptor referenceDescriptor) {
        if (!referenceDescriptor.getType().isFieldValue()) {
            return "<html><b>" + referenceDescriptor.getType() + "</b>";
        } else {
            ArrayList fields = getClassInfo().getAllInstanceFields();
            if (fields != null) {
                StringBuilder result = new StringBuilder();
                result.append("<html>");
                // The descriptor index is the field's position in getAllInstanceFields, the same
                // order that getReferences pads to.
                HeapFieldDescriptor field = (HeapFieldDescriptor) fields.get(referenceDescriptor.getIndex());
                result.append(SignatureParser.getVerbose(field.getSignature()));
                result.append(" <b>");
                result.append(field.getName());
                result.append("</b>");
                HeapClassData definingClass = field.getDefiningClass();
                if (classId != definingClass.getClassId()) {
                    result.append(" <font color=\"808080\">(declared by ");
                    result.append(definingClass.getClassName());
                    result.append("</font>)");
                }
                return result.toString();
            }
        }
        return "reference";
    }


    /**
     * Makes the same choice as describeReference but in brace markup, followed by "of" and this
     * node's name. The declared-by note appears only when showDeclaringClass is set.
     */
    @Override
    public Label referenceLabel(ReferenceDescriptor referenceDescriptor, boolean showDeclaringClass) {
        if (!referenceDescriptor.getType().isFieldValue()) {
            StringBuilder result = new StringBuilder();
            result.append("{");
            result.append(referenceDescriptor.getType());
            result.append(":bold} of ");
            result.append(getName());
            return new Label(referenceDescriptor.getType().toString(), result.toString());
        } else {
            ArrayList fields = getClassInfo().getAllInstanceFields();
            if (fields != null) {
                HeapFieldDescriptor field = (HeapFieldDescriptor) fields.get(referenceDescriptor.getIndex());
                StringBuilder result = new StringBuilder();
                result.append("{");
                result.append(field.getName());
                result.append(":bold} of ");
                result.append(getName());
                if (showDeclaringClass)
                    if (getClassInfo() != field.getDefiningClass()) {
                        result.append(" {(declared by ");
                        result.append(field.getDefiningClass().getClassName());
                        result.append(')');
                        result.append(":f:(128,128,128)}");
                    }
                return new Label(field.getName(), result.toString());
            }
        }
        return new Label("reference", "reference of " + getName());
    }

    /**
     * Like referenceLabel but without the "of" suffix. It uses plain text instead of markup when
     * plain is true and ends with a space, except for the fallback label.
     */
    @Override
    public Label referenceStyle(ReferenceDescriptor referenceDescriptor, boolean plain, boolean showDeclaringClass) {
        if (!referenceDescriptor.getType().isFieldValue()) {
            StringBuilder result = new StringBuilder();
            if (plain)
                result.append(referenceDescriptor.getType());
            else {
                result.append("{");
                result.append(referenceDescriptor.getType());
                result.append(":bold}");
            }
            result.append(' ');
            return new Label(referenceDescriptor.getType().toString(), result.toString());
        } else {
            ArrayList fields = getClassInfo().getAllInstanceFields();
            if (fields != null) {
                HeapFieldDescriptor field = (HeapFieldDescriptor) fields.get(referenceDescriptor.getIndex());
                StringBuilder result = new StringBuilder();
                if (plain)
                    result.append(field.getName());
                else {
                    result.append("{");
                    result.append(field.getName());
                    result.append(":bold}");
                }

                // The note is appended as ':' followed by 'f:(128,128,128)}', which yields the
                // same grey style suffix that referenceLabel writes in one piece.
                if (showDeclaringClass)
                    if (getClassInfo() != field.getDefiningClass()) {
                        result.append(" {(declared by ");
                        result.append(field.getDefiningClass().getClassName());
                        result.append(')');
                        result.append(':');
                        result.append("f:(128,128,128)}");
                    }

                result.append(' ');
                return new Label(field.getName(), result.toString());
            } else {
                return referenceLabel;
            }
        }
    }

    /**
     * Wraps the name as {name:bold} for markup output; otherwise returns it bare.
     */
    @Override
    public String getTitle(boolean htmlFormat) {
        if (htmlFormat)
            return "{" + getName() + ":bold}";
        else
            return getName();
    }

    /**
     * Returns the class that declares the indexed field, whatever the descriptor's type. With no
     * field list it falls back to this node's own class.
     */
    @Override
    public HeapClassData getClassOf(ReferenceDescriptor referenceDescriptor) {
        ArrayList fields = getClassInfo().getAllInstanceFields();
        if (fields != null) {
            HeapFieldDescriptor field = (HeapFieldDescriptor) fields.get(referenceDescriptor.getIndex());
            return field.getDefiningClass();
        }
        return getClassInfo();
    }
}

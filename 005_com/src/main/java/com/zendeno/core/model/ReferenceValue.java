/*
 * Base for heap items that are plain object instances. read consumes the instance header from the
 * heap reader, then hands the rest of the record to the subclass's readData. The naming methods
 * resolve a reference by indexing the class's field list with the reference's field index. Special
 * reference kinds skip the field list and are named by their kind alone. Styled labels use a
 * {text:style} markup, where bold marks the name and f:(128,128,128) greys the declaring-class
 * note.
 */
package com.zendeno.core.model;

import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.snapshot.ClassDescLookup;
import com.zendeno.core.engine.AbstractObjectReader;
import com.zendeno.core.engine.FieldWriter;
import com.zendeno.core.engine.HeapAnalysis;

import java.io.IOException;
import java.util.ArrayList;

public abstract class ReferenceValue extends HeapItem {

    public ReferenceValue(ClassDescLookup itemDesc) {
        super(itemDesc);
        // Every item built here starts typed INSTANCE.
        setObjectType(HeapObjectType.INSTANCE);
    }

    /**
     * Called last in read, after the header, so it must start where the header ends in the stream.
     */
    abstract protected void readData(FieldWriter values) throws IOException;

    @Override()
    public ArrayList<Object> getFieldValues() {
        ArrayList<Object> values = super.getFieldValues();
        // Pads the list with nulls up to the field count so it can be indexed by field index. With
        // 2 values and 5 fields, 3 nulls are added. A list already as long as the fields is left
        // as is, and the result is cached in fieldValues.
        if (values == null) {
            values = new ArrayList<Object>();
        }
        ArrayList<FieldDescriptor> fields = getClassInfo().getFields();
        while (fields != null && values.size() < fields.size()) {
            values.add(null);
        }
        fieldValues = values;
        return fieldValues;
    }

    @Override
    public void read(
            HeapAnalysis heap,
            HeapAnalysis.ScanMode scanMode,
            FieldWriter values,
            boolean ordinalRef,
            AbstractObjectReader.Header header)
            throws IOException {
        // Kept on the item for later reads by this item.
        this.reader = heap.getHeapReader();
        classId = heap.toPhysical(reader.readPointer());
        heapId = reader.readHeapId();
        // The header layout depends on id size. From 41 up, the object id is read only when the
        // heap keeps object ids, the instance size comes from the class info, and the array length
        // is read only when values are stored. Below 41, the object id, size and length all come
        // from the stream. The read order must match the stream.
        if (heap.getIdSize() >= 41) {
            if (heap.hasObjectIds()) {
                objectId = heap.getOrCreateId(reader.readPointer());
            }
            instanceSize = getClassInfo().getInstanceBytes();
            if (heap.isStoreValues()) {
                arrayLength = reader.readInt();
            }
        } else {
            objectId = heap.getOrCreateId(reader.readPointer());
            instanceSize = reader.readInt();
            arrayLength = reader.readInt();
        }

        readData(values);
    }

    @Override
    public String getReferenceName(ObjectInfo info, boolean encodeHtml) {
        // Special kinds are named by kind alone. The HTML form opens an html tag and bolds the
        // kind.
        if (info.getKind().isSpecial()) {
            if (encodeHtml) {
                return "<html><b>" + info.getKind() + "</b>";
            }
            return info.getKind().toString();
        } else {
            ArrayList<FieldDescriptor> fields = getClassInfo().getFields();
            if (fields != null) {
                // The field index must lie inside the class's field list, or get throws
                // IndexOutOfBoundsException.
                FieldDescriptor variableDesc = fields.get(info.getFieldIndex());
                if (encodeHtml) {
                    StringBuilder name = new StringBuilder("<html>");
                    name.append(SignatureParser.getVerbose(variableDesc.getSignature()));
                    name.append(" <b>");
                    name.append(variableDesc.getName());
                    name.append("</b>");
                    ClassInfo classDesc = variableDesc.getDeclaringClass();
                    // The "declared by" note appears only when the field's declaring class id
                    // differs from this item's class id, i.e. for inherited fields.
                    if (classId != classDesc.getId()) {
                        name.append(" <font color=\"808080\">(");
                        name.append(CoreMessages.getString("declared.by.0.label", new Object[] { classDesc.getName() }));
                        name.append(")</font>");
                    }
                    return name.toString();
                } else {
                    StringBuilder name = new StringBuilder();
                    name.append(SignatureParser.getVerbose(variableDesc.getSignature()));
                    name.append(' ');
                    name.append(variableDesc.getName());
                    ClassInfo classDesc = variableDesc.getDeclaringClass();
                    if (classId != classDesc.getId()) {
                        name.append(" (");
                        name.append(CoreMessages.getString("declared.by.0.label", new Object[] { classDesc.getName() }));
                        name.append(")");
                    }
                    return name.toString();
                }
            } else {
                // With no field list, every non-special reference gets this generic name.
                return "reference";
            }
        }
    }

    @Override
    public Label getStyledName(ObjectInfo info, boolean declaredBy) {
        if (info.getKind().isSpecial()) {
            StringBuilder name = new StringBuilder();
            name.append('{');
            name.append(info.getKind());
            // E.g. kind X on class Node gives "{X:bold} of Node".
            name.append(":bold} of ");
            name.append(getClassName());
            return new Label(info.getKind().toString(), name.toString());
        } else {
            ArrayList<FieldDescriptor> fields = getClassInfo().getFields();
            if (fields != null) {
                FieldDescriptor fieldDesc = fields.get(info.getFieldIndex());
                StringBuilder name = new StringBuilder();
                name.append('{');
                name.append(fieldDesc.getName());
                name.append(":bold} of ");
                name.append(getClassName());
                // Compares ClassInfo objects by identity, unlike the id comparison in
                // getReferenceName. The grey note is added only when the caller asks for it.
                if (declaredBy && getClassInfo() != fieldDesc.getDeclaringClass()) {
                    name.append(" {(");
                    name.append(CoreMessages.getString("declared.by.0.label", new Object[] { fieldDesc.getDeclaringClass().getName() }));
                    name.append(')');
                    name.append(':');
                    name.append("f:(128,128,128)}");
                }
                return new Label(fieldDesc.getName(), name.toString());
            } else {
                return new Label("reference", "reference of " + getClassName());
            }
        }
    }

    @Override
    public Label getStyledLink(ObjectInfo info, boolean shortLink, boolean declaredBy) {
        if (info.getKind().isSpecial()) {
            StringBuilder name = new StringBuilder();
            // A short link drops the bold markup. Every link text ends with a space.
            if (shortLink) {
                name.append(info.getKind());
            } else {
                name.append('{');
                name.append(info.getKind());
                name.append(":bold}");
            }
            name.append(' ');
            return new Label(info.getKind().toString(), name.toString());
        } else {
            ArrayList<FieldDescriptor> fields = getClassInfo().getFields();
            if (fields != null) {
                FieldDescriptor fieldDesc = fields.get(info.getFieldIndex());
                StringBuilder name = new StringBuilder();
                if (shortLink) {
                    name.append(fieldDesc.getName());
                } else {
                    name.append('{');
                    name.append(fieldDesc.getName());
                    name.append(":bold}");
                }
                if (declaredBy && getClassInfo() != fieldDesc.getDeclaringClass()) {
                    name.append(" {(");
                    name.append(CoreMessages.getString("declared.by.0.label", new Object[] { fieldDesc.getDeclaringClass().getName() }));
                    name.append(')');
                    name.append(':');
                    name.append("f:(128,128,128)}");
                }
                name.append(' ');
                return new Label(fieldDesc.getName(), name.toString());
            } else {
                // Falls back to the inherited defaultName when the class has no field list.
                return defaultName;
            }
        }
    }

    @Override
    public String getTitle(boolean styled) {
        if (styled) {
            return '{' + getClassName() + ":bold}";
        } else {
            return getClassName();
        }
    }

    @Override
    public ClassInfo getDeclaringClass(ObjectInfo info) {
        // Without a field list the item's own class counts as the declaring class.
        ArrayList<FieldDescriptor> fields = getClassInfo().getFields();
        if (fields != null) {
            FieldDescriptor variableDesc = fields.get(info.getFieldIndex());
            return variableDesc.getDeclaringClass();
        } else {
            return getClassInfo();
        }
    }
}

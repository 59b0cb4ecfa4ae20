/*
 * Abstract tree model for one instance record of a heap analysis that describes its fields for
 * display. The constructor calls visit once with HeapObjectType.INSTANCE; readRecord reads the
 * record header into inherited fields and then calls visit with the caller's visitor. getValues
 * pads values with nulls up to the class's field count, and describe, both getLabel overloads and
 * getClassOf look up a DisplayKey's field index in the class's field list. Synthetic references
 * and a class with no field list get fixed text.
 */
package com.zendeno.core.calltree;

import com.zendeno.core.model.HeapObjectType;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.RecordReader;
import com.zendeno.core.analysis.RecordVisitor;
import com.zendeno.core.util.collections.maps.ClassLookup;

import java.io.IOException;
import java.util.ArrayList;

public abstract class CallTreeTableModel extends BaseTreeModel {

    public CallTreeTableModel(ClassLookup<ClassData> classLookup, ClassItem root) {
        super(classLookup, root);
        visit(HeapObjectType.INSTANCE);
    }

    protected abstract void visit(RecordVisitor recordVisitor) throws IOException;

    @Override
    public ArrayList<Object> getValues() {
        // A null from the base class becomes an empty list before padding.
        ArrayList<Object> result = super.getValues();
        if (result == null) result = new ArrayList<Object>();

        ArrayList<FieldDescriptor> allFields = getClassData().getAllFields();
        // With 2 values and 5 fields, 3 nulls are appended; a list already as long as the fields
        // is left alone, and the result is also stored in cache.
        while (allFields != null && result.size() < allFields.size()) {
            result.add(null);
        }
        cache = result;
        return result;
    }

    @Override
    public void readRecord(HeapAnalysis analysis, HeapAnalysis.ReadMode readMode, RecordVisitor recordVisitor,
                           boolean optimizedReference, RecordReader.Header header) throws IOException {
        // Fields are read in stream order, so this sequence must follow the record layout exactly.
        reader = analysis.getLoader();
        classId = analysis.getInstanceIndex(reader.readId());
        typeFlag = reader.readType();
        // From a minimum heap size of 41 on, the instance index and reference index are read only
        // when the matching filter flag holds and the size hint comes from the class data; below
        // that all three are read from the stream.
        if (analysis.getMinHeapSize() >= 41) {
            if (analysis.isNoInstanceFilter()) {
                index = analysis.getIndexOf(reader.readId());
            }
            sizeHint = getClassData().getSizeHint();
            if (analysis.isNoClassFilter()) {
                referenceIndex = reader.readInt();
            }
        } else {
            index = analysis.getIndexOf(reader.readId());
            sizeHint = reader.readInt();
            referenceIndex = reader.readInt();
        }

        // Called last so the subclass sees the header values just read.
        visit(recordVisitor);
    }

    @Override
    public String describe(DisplayKey key, boolean html) {
        // A synthetic reference is shown as its own text, bold in the HTML form.
        if (key.getReference().isSynthetic()) {
            if (html) return "<html><b>" + key.getReference() + "</b>";
            else return key.getReference().toString();
        }

        ArrayList<FieldDescriptor> allFields = getClassData().getAllFields();

        if (allFields != null) {
            // The key's field index must be within the field list, or get throws
            // IndexOutOfBoundsException.
            FieldDescriptor fieldDescriptor = allFields.get(key.getFieldIndex());

            if (html) {
                StringBuilder description = new StringBuilder();
                description.append("<html>");
                description.append(SignatureParser.getVerbose(fieldDescriptor.getSignature()));
                description.append(" <b>");
                description.append(fieldDescriptor.getName());
                description.append("</b>");
                ClassData declaredBy = fieldDescriptor.getDefiningClass();
                // The declared-by note appears only when the defining class id differs from this
                // record's class id.
                if (classId != declaredBy.getClassId()) {
                    description.append(" <font color=\"808080\">(declared by ");
                    description.append(declaredBy.getClassName());
                    description.append("</font>)");
                }
                return description.toString();
            } else {
                StringBuilder description = new StringBuilder();
                description.append(SignatureParser.getVerbose(fieldDescriptor.getSignature()));
                description.append(" ");
                description.append(fieldDescriptor.getName());
                ClassData declaredBy = fieldDescriptor.getDefiningClass();
                if (classId != declaredBy.getClassId()) {
                    description.append(" (declared by ");
                    description.append(declaredBy.getClassName());
                    description.append(")");
                }
                return description.toString();
            }
        } else {
            // anonymous reference
            return "reference";
        }
    }

    @Override
    public DisplayLabel getLabel(DisplayKey key, boolean html) {
        // Synthetic references get their own text as the name and a bold tooltip naming the title.
        if (key.getReference().isSynthetic()) {
            StringBuilder label = new StringBuilder();
            label.append("{");
            label.append(key.getReference());
            label.append(":bold} of ");
            label.append(getTitle());
            return new DisplayLabel(key.getReference().toString(), label.toString());
        }

        ArrayList<FieldDescriptor> allFields = getClassData().getAllFields();

        if (allFields != null) {
            FieldDescriptor fieldDescriptor = allFields.get(key.getFieldIndex());

            StringBuilder tooltip = new StringBuilder();
            tooltip.append("{");
            tooltip.append(fieldDescriptor.getName());
            tooltip.append(":bold} of ");
            tooltip.append(getTitle());
            // Here the declared-by note needs both HTML mode and a defining class that is a
            // different object from this model's class data.
            if (html && getClassData() != fieldDescriptor.getDefiningClass()) {
                tooltip.append(" {(declared by ");
                ClassData declaredBy = fieldDescriptor.getDefiningClass();
                tooltip.append(declaredBy.getClassName());
                tooltip.append(')');
                tooltip.append(":f:(128,128,128)}");
            }

            return new DisplayLabel(fieldDescriptor.getName(), tooltip.toString());
        }

        // anonymous reference
        return new DisplayLabel("reference", "reference of " + getTitle());
    }

    @Override
    public DisplayLabel getLabel(DisplayKey key, boolean html, boolean includeDeclaredBy) {
        if (key.getReference().isSynthetic()) {
            StringBuilder label = new StringBuilder();
            // HTML mode gives the bare name and plain mode wraps it in bold markup; the label
            // always ends in a space.
            if (html) {
                label.append(key.getReference());
            } else {
                label.append("{");
                label.append(key.getReference());
                label.append(":bold}");
            }
            label.append(' ');
            return new DisplayLabel(key.getReference().toString(), label.toString());
        }

        ArrayList<FieldDescriptor> allFields = getClassData().getAllFields();

        if (allFields != null) {
            FieldDescriptor fieldDescriptor = allFields.get(key.getFieldIndex());

            StringBuilder label = new StringBuilder();
            if (html) {
                label.append(fieldDescriptor.getName());
            } else {
                label.append("{");
                label.append(fieldDescriptor.getName());
                label.append(":bold}");
            }
            // In this overload includeDeclaredBy, not html, decides on the declared-by note.
            if (includeDeclaredBy && getClassData() != fieldDescriptor.getDefiningClass()) {
                label.append(" {(declared by ");
                ClassData declaredBy = fieldDescriptor.getDefiningClass();
                label.append(declaredBy.getClassName());
                label.append(')');
                label.append(":f:(128,128,128)}");
            }
            label.append(' ');

            return new DisplayLabel(fieldDescriptor.getName(), label.toString());
        }

        // Without a field list this overload returns unknownLabel rather than a new label.
        return unknownLabel;
    }

    @Override
    public String getTitle(boolean bold) {
        if (bold) {
            return "{" + getTitle() + ":bold}";
        } else {
            return getTitle();
        }
    }

    @Override
    public ClassData getClassOf(DisplayKey key) {
        // Gives the class that declares the key's field, or this model's class when there is no
        // field list.
        ArrayList<FieldDescriptor> allFields = getClassData().getAllFields();

        if (allFields != null) {
            return allFields.get(key.getFieldIndex()).getDefiningClass();
        }

        return getClassData();
    }
}

/*
 * Table model for ClassDataView. Its rows mix declared static fields, CounterRecord and
 * InterfaceReference entries, and DefaultTreeNode entries. Each row type gets its own label and
 * index, looked up in the ClassNode that the view currently holds. compareExtra keeps the types
 * grouped in a fixed order when sorting.
 */
package com.zendeno.frontend.heapwalker.data;

import com.zendeno.core.model.DefaultTreeNode;
import com.zendeno.core.model.ClassNode;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.CounterRecord;
import com.zendeno.core.model.FieldInfo;
import com.zendeno.core.model.IdRecord;
import com.zendeno.core.model.InterfaceReference;
import com.zendeno.frontend.heapwalker.classes.FieldValueTableModel;

import java.util.ArrayList;
import java.util.List;

public class ReferenceTableModel extends FieldValueTableModel {
    private ClassDataView classView;
    private static final String[] UNKNOWN_ROW = { "unknown", "" };
    private static final String[] CLASS_LOADER_ROW = { "class loader reference", "" };

    // Sort order of the row types used by compareExtra
    private static final List<Class> CLASS_TYPES = new ArrayList<Class>();

    // Cached row classes, resolved lazily in the static initializer
    
    static Class fieldInfoClass;

    static Class defaultTreeNodeClass;

    static Class counterRecordClass;

    static Class interfaceReferenceClass;

    static {
        // The component type of an empty array is the element class, so the list holds the
        // FieldInfo, CounterRecord, InterfaceReference and DefaultTreeNode classes in that order.
        CLASS_TYPES.add(fieldInfoClass != null ? fieldInfoClass : (fieldInfoClass = new FieldInfo[0].getClass().getComponentType()));
        CLASS_TYPES.add(
                counterRecordClass != null ? counterRecordClass : (counterRecordClass = new CounterRecord[0].getClass().getComponentType()));
        CLASS_TYPES.add(
                interfaceReferenceClass != null ? interfaceReferenceClass : (interfaceReferenceClass = new InterfaceReference[0].getClass().getComponentType()));
        CLASS_TYPES.add(defaultTreeNodeClass != null ? defaultTreeNodeClass : (defaultTreeNodeClass = new DefaultTreeNode[0].getClass().getComponentType()));
    }

    public ReferenceTableModel(ClassDataView view) {
        super(view);
        this.classView = view;
    }

    protected boolean shouldRemove(Object object) {
        return false;
    }

    /**
     * CounterRecord rows are looked up in the node's methods list and InterfaceReference rows in
     * its fields list; any other row that is not a FieldInfo gets 0.
     */
    protected int getIndex(Object object) {
        if (object instanceof CounterRecord) {
            CounterRecord record = (CounterRecord) object;
            return getClassData().getMethods().indexOf(record);
        } else if (object instanceof InterfaceReference) {
            InterfaceReference record = (InterfaceReference) object;
            return getClassData().getFields().indexOf(record);
        } else if (object instanceof FieldInfo) {
            FieldInfo info = (FieldInfo) object;
            // Static field positions come from the class info's declared fields, matching the
            // order of the ClassNode's value list.
            return getClassInfo().getFields().indexOf(info);
        }
        return 0;
    }

    protected String[] getFieldNames(Object object) {
        if (object instanceof CounterRecord) {
            return new String[] { "constant pool reference ", String.valueOf(getIndex(object)) };
        } else if (object instanceof InterfaceReference) {
            return new String[] { "interface reference ", String.valueOf(getIndex(object)) };
        } else if (object instanceof DefaultTreeNode) {
            return CLASS_LOADER_ROW;
        } else if (object instanceof FieldInfo) {
            return getFieldDescription((FieldInfo) object);
        }
        return UNKNOWN_ROW;
    }

    protected String getValueText(Object object) {
        // Any IdRecord row shows "null" for id 0 and "[reference]" otherwise, without reading the
        // class's value list.
        if (object instanceof IdRecord) {
            return (((IdRecord) object).getId().longValue() == 0 ? "null" : "[reference]");
        } else if (object instanceof FieldInfo) {
            Object value = getClassData().getValues().get(getIndex(object));
            if (value == null) {
                return "N/A";
            }
            FieldInfo info = (FieldInfo) object;
            if (info.isReference()) {
                return formatValue(info, value);
            } else {
                return value.toString();
            }
        }
        // Rows of any other type show an empty value.
        return "";
    }

    /**
     * Rows of the same class tie; otherwise the difference of their positions in CLASS_TYPES
     * decides. Example: FieldInfo (0) against DefaultTreeNode (3) gives -3, so fields sort first.
     * A class not in the list gets -1 and sorts before all of them.
     */
    protected int compareExtra(Object object1, Object object2) {
        Class c1 = object1.getClass(), c2 = object2.getClass();
        if (c1 == c2) {
            return 0;
        } else {
            return CLASS_TYPES.indexOf(c1) - CLASS_TYPES.indexOf(c2);
        }
    }

    private ClassNode getClassData() {
        return classView.getClassData();
    }

    private ClassInfo getClassInfo() {
        return getClassData().getClassInfo();
    }
}

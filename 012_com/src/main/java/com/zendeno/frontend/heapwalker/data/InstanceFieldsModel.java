/*
 * Table model for InstanceDataView. Its rows are FieldInfo objects for a class instance, or
 * Integer slot indexes for an array. Each row is resolved against the view's current node on every
 * call, so the model follows whatever node that view last stored.
 */
package com.zendeno.frontend.heapwalker.data;

import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.FieldInfo;
import com.zendeno.core.model.HeapItemType;
import com.zendeno.core.model.Node;
import com.zendeno.frontend.heapwalker.classes.FieldValueTableModel;

public class InstanceFieldsModel extends FieldValueTableModel {
    private InstanceDataView instanceView;

    /**
     * @param view the enclosing InstanceDataView
     */
    public InstanceFieldsModel(InstanceDataView view) {
        super(view);
        this.instanceView = view;
    }

    protected boolean shouldRemove(Object object) {
        return false;
    }

    /**
     * Both branches give the position in the node's value list: the field's place in the full
     * field list, or the array index itself.
     */
    protected int getIndex(Object object) {
        if (getInstanceData().getItemType() == HeapItemType.INSTANCE_OF_CLASS) {
            return getClassInfo().getAllFields().indexOf(object);
        }

        return ((Integer) object).intValue();
    }

    protected String[] getFieldNames(Object object) {
        if (getInstanceData().getItemType() == HeapItemType.INSTANCE_OF_CLASS) {
            return getFieldDescription((FieldInfo) object);
        } else {
            return new String[] { "array element ", "" };
        }
    }

    protected String getValueText(Object object) {
        Node instanceData = getInstanceData();
        Object value = instanceData.getValues().get(getIndex(object));
        // A null stored value shows as "N/A" whatever the row kind.
        if (value == null) {
            return "N/A";
        }

        if (instanceData.getItemType() == HeapItemType.INSTANCE_OF_CLASS) {
            FieldInfo info = (FieldInfo) object;
            if (info.isReference()) {
                return formatValue(info, value);
            }
        } else if (getInstanceData().getItemType() == HeapItemType.OBJECT_ARRAY) {
            Long v = (Long) value;
            return (v.longValue() == 0 ? "null" : "[reference]");
        }

        return value.toString();
    }

    private Node getInstanceData() {
        return instanceView.getCurrentData();
    }

    private ClassInfo getClassInfo() {
        return getInstanceData().getClassInfo();
    }
}

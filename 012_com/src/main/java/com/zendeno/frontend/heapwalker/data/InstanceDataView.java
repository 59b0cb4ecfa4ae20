/*
 * Shows one heap object picked in the heap walker, either a class instance or an array. buildRows
 * stores the payload node as current data and fills the InstanceFieldsModel with the instance's
 * fields, or with one index per array slot. It also returns list rows: a header string and, for
 * class instances, a separator followed by the class chain that ClassDataCellRenderer labels.
 * Selecting a reference row hands its object id to the parent panel's setSelection. Reloading
 * requests the instance at the parent's current index again.
 */
package com.zendeno.frontend.heapwalker.data;

import com.zendeno.core.comm.messages.ObjectSetHandle;
import com.zendeno.core.comm.messages.StatusMessage;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.FieldInfo;
import com.zendeno.core.model.HeapItemType;
import com.zendeno.core.model.Node;
import com.zendeno.frontend.view.memory.heapwalker.panels.DataView;
import com.zendeno.frontend.heapwalker.classes.InstanceDetailsPanel;
import com.zendeno.frontend.table.SortableTableModel;
import com.zendeno.frontend.view.HeapWalkerView;

import java.util.ArrayList;
import java.util.List;

import net.sf.retrotranslator.runtime.java.lang._Integer;

public class InstanceDataView extends HeapDataView {

    private static final String VIEW_ID = "zendeno.views.heapwalker.data.instances";
    
    private InstanceDetailsPanel parentView4;

    public InstanceDataView(InstanceDetailsPanel parentView, HeapWalkerView view) { 
        super(parentView, view);
        parentView4 = parentView;
        setName("Heap walker - Instances");
    }

    public String getViewId() {
        return VIEW_ID;
    }

    protected InstanceFieldsModel createFieldModel() {
        return new InstanceFieldsModel(this);
    }

    protected String getTitle() {
        return "Fields";
    }

    public void reloadSelected() {
        StatusMessage statusMessage = parentView4.flagUpToIndexItem().getConnection().getRequests().requestInstance(parentView4.getCurrentIndex());
        parentView4.setSelectedObject(statusMessage);
    }

    /**
     * Returns true only when a field or an object-array slot holds a nonzero id; 0 stands for a
     * null reference.
     */
    public boolean selectValue(Object object) {
        Long id = null;
        String[] objectDescription = null;

        Node node = getCurrentData();
        if (object != null) {
            if (object instanceof FieldInfo) {
                FieldInfo fieldInfo = (FieldInfo) object;
                if (fieldInfo.isReference()) {
                    ClassInfo classInfo = node.getClassInfo();

                    // Uses the full field list, the same indexing InstanceFieldsModel uses, so the
                    // index lines up with the node's value list.
                    int index = classInfo.getAllFields().indexOf(fieldInfo);
                    id = (Long) node.getValues().get(index);
                    if (id.longValue() == 0) {
                        id = null;
                    } else {
                        objectDescription = new String[] { "field ", fieldInfo.getName() + " ", "of class " + classInfo.getName() };
                    }
                }
            } else if (object instanceof Integer && node.getItemType() == HeapItemType.OBJECT_ARRAY) {
                id = ((Long) node.getValues().get((Integer) object));
                if (id.longValue() == 0) {
                    id = null;
                } else {
                    objectDescription = new String[] { "array element ", String.valueOf(object) + " ", "" };
                }
            }
        }

        ObjectSetHandle handle = parentView4.flagUpToIndexItem().getConnection().getObjectSet();
        // The current object set must hold more than one object before the fallback selects the
        // instance itself.
        boolean hasMore = (handle != null && handle.getTotalCount() > 1);

        DataView dataView = parentView4.flagUpToIndexItem().getDataView();
        boolean select = true;
        boolean result = true;
        if (id == null) {
        	result = false;
            // With a single object, or with no node, setSelection gets a null id and no
            // description.
            if (hasMore && node != null) {
                // No referenced object, fall back to the selected instance itself
                id = node.getObjectId();
                ClassInfo classInfo = node.getClassInfo();
                if (classInfo != null) {
                    objectDescription = new String[] { "Selected instance of class " + classInfo.getName(), "", "" };
                } else {
                    objectDescription = new String[] { "Selected instance", "", "" };
                }

                dataView = null;
                select = false;
            }
        }
        parentView4.setSelection(id, objectDescription, dataView, select);
        return result;
    }

    @Override
    public Object[] buildRows(StatusMessage statusMessage) {
        // The first list row is always the "Instance data " header; with a null message or payload
        // it is the only one. A null payload also clears the current data.
        List<Object> rows = new ArrayList<Object>();
        rows.add("Instance data ");
        if (statusMessage != null) {
            Node instance = statusMessage.getPayload();
            setCurrentData(instance);

            if (instance != null) {
                // Any item type other than INSTANCE_OF_CLASS takes the array path.
                if (instance.getItemType() == HeapItemType.INSTANCE_OF_CLASS) {
                    addInstanceRows(rows);
                } else {
                    addArrayRows();
                }
            }
        }
        return rows.toArray();
    }

    private void addInstanceRows(List<Object> rows) {
        ClassInfo classInfo = getCurrentData().getClassInfo();
        // Sets the parent's class name, then makes the instance's full field list the table rows;
        // the list rows added below are separate and only describe the class.
        parentView4.setClassName(classInfo.getName());
        ((InstanceFieldsModel) getRowModel()).setRows(new ArrayList<Object>(classInfo.getAllFields()));

        // the class and its superclasses follow the separator
        rows.add(ClassDataCellRenderer.SEPARATOR_MARKER);
        ClassInfo clazz = classInfo;
        // Walks up until getSuperClass returns null, so the list shows the class first and its
        // topmost ancestor last.
        while (clazz != null) {
            rows.add(clazz);
            clazz = clazz.getSuperClass();
        }
    }

    private void addArrayRows() {
        Node node = getCurrentData();
        // The array's type name is formatted with the connection's configured name format.
        parentView4.setClassName(node.getTypeName(parentView4.flagUpToIndexItem()
                                                        .getConnection()
                                                        .getConfig()
                                                        .getNameFormat()));
        List<Object> rows = new ArrayList<Object>();
        // One boxed index per value; example: a 3-element array gives rows 0, 1 and 2.
        for (int k = 0, size = node.getValues().size(); k < size; k++) {
            rows.add(_Integer.valueOf(k));
        }
  
        ((InstanceFieldsModel) getRowModel()).setRows(rows);
    }

    protected SortableTableModel createTableModel() {
        return createFieldModel();
    }

}

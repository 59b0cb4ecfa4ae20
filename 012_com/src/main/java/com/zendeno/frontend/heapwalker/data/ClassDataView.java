/*
 * Shows the static side of one class in the heap walker. A ClassNode from a status message or a
 * data update becomes the current data. It fills the ReferenceTableModel with the class's declared
 * fields, then the node's methods list, its fields list and its stats entry. Selecting a row looks
 * up the object id that row references and passes it, with a three-part description, to the parent
 * panel's setSelection. Rows without a live reference fall back to the class's own java.lang.Class
 * object. Reloading asks the connection for fresh class data for the parent's selected class.
 */
package com.zendeno.frontend.heapwalker.data;

import com.zendeno.core.comm.messages.DataUpdate;
import com.zendeno.core.comm.messages.StatusMessage;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.ClassNode;
import com.zendeno.core.model.CounterRecord;
import com.zendeno.core.model.DefaultTreeNode;
import com.zendeno.core.model.FieldInfo;
import com.zendeno.core.model.InterfaceReference;
import com.zendeno.core.model.Node;
import com.zendeno.frontend.view.memory.heapwalker.panels.DataView;
import com.zendeno.frontend.heapwalker.classes.InstanceDetailsPanel;
import com.zendeno.frontend.table.SortableTableModel;
import com.zendeno.frontend.view.HeapWalkerView;

import java.util.ArrayList;
import java.util.List;

public class ClassDataView extends HeapDataView {
    private static final String VIEW_ID = "zendeno.views.heapwalker.data.classes";
    
    private static final Object[] CLASS_HEADER = new Object[] { "Class data" };
    
    private InstanceDetailsPanel parentView3;

    public ClassDataView(InstanceDetailsPanel parentView, HeapWalkerView view) { 
        super(parentView, view);
        parentView3 = parentView;
        setName("Heap walker - Class data");
    }

    public String getViewId() {
        return VIEW_ID;
    }

    /**
     * Casts the node stored by HeapDataView, so it relies on only ClassNode values being stored
     * there, which loadClassData ensures.
     */
    public ClassNode getClassData() {
        return (ClassNode) super.getCurrentData();
    }

    /**
     * Does nothing when the parent has no selected class; otherwise the request's DataUpdate goes
     * to the parent, not straight into this view.
     */
    public void reloadSelected() {
        ClassInfo classInfo = parentView3.getSelectedField();
        if (classInfo != null) {
            DataUpdate update = parentView3.flagUpToIndexItem().getConnection().getRequests().requestClassData(classInfo);
            parentView3.setInstanceData(update);
        }
    }

    /**
     * Returns true only when the clicked row references a nonzero object id; an id of 0 stands for
     * a null reference and counts as no object.
     */
    public boolean selectValue(Object object) {
        Long id = null;
        String[] objectDescription = null;

        ClassNode classNode = getClassData();
        if (object != null) {
            ClassInfo info = classNode.getClassInfo();
            if (object instanceof FieldInfo) {
                FieldInfo fieldInfo = (FieldInfo) object;
                if (fieldInfo.isReference()) {
                    // Position in the class's declared field list, the same order in which the
                    // ClassNode keeps its values.
                    int index = info.getFields().indexOf(fieldInfo);

                    // The value at the field's index is the id of the referenced object
                    id = (Long) classNode.getValues().get(index);
                    if (id.longValue() == 0) {
                        id = null;
                    } else {
                        objectDescription = new String[] { "static field ", fieldInfo.getName(), " of class " + info.getName() };
                    }
                }
            } else if (object instanceof CounterRecord) {
                CounterRecord record = (CounterRecord) object;
                if (record.getId() != null) {
                    id = record.getId();
                    if (id.longValue() == 0) {
                        id = null;
                    } else {
                        objectDescription = new String[] { "constant reference ", String.valueOf(record.getPoolIndex()), " of class " + info.getName() };
                    }
                }
            } else if (object instanceof InterfaceReference) {
                InterfaceReference record = (InterfaceReference) object;
                if (record.getId() != null) {
                    id = record.getId();
                    if (id.longValue() == 0) {
                        id = null;
                    } else {
                        // The index comes from the table model, so the description carries the
                        // same number the table shows for this row.
                        objectDescription = new String[] { "interface reference ", String.valueOf(((ReferenceTableModel) getRowModel()).getIndex(record)),
                                " of class " + info.getName() };
                    }
                }
            } else if (object instanceof DefaultTreeNode) {
                DefaultTreeNode loader = (DefaultTreeNode) object;
                if (loader.getId() != null) {
                    id = loader.getId();
                    if (id.longValue() == 0) {
                        id = null;
                    } else {
                        objectDescription = new String[] { "class loader reference of class " + info.getName(), "", "" };
                    }
                }
            }
        }

        DataView dataView = parentView3.flagUpToIndexItem().getDataView();
        boolean select = true;
        boolean result = true;
        // Example: a static reference field whose value is 0 leaves id null. The Class object's id
        // is then selected with no data view and select false, and the method returns false.
        if (id == null) {
           	result = false;
            // With no class node at all, setSelection gets a null id and a null description
            // together with the original data view.
            if (classNode != null) {
                // No referenced object, fall back to the java.lang.Class object itself
                id = classNode.getObjectId();
                ClassInfo info = classNode.getClassInfo();
                if (info != null) {
                    objectDescription = new String[] { "java.lang.Class object " + info.getName(), "", "" };
                } else {
                    objectDescription = new String[] { "java.lang.Class object", "", "" };
                }

                dataView = null;
                select = false;
            }
        }
        parentView3.setSelection(id, objectDescription, dataView, select);
        return result;
    }

    protected ReferenceTableModel createModel() {
        return new ReferenceTableModel(this);
    }

    protected String getTitle() {
        return "Fields";
    }

    /**
     * Every call returns the single "Class data" header row; a null message leaves the current
     * data and the table untouched.
     */
    public Object[] buildRows(StatusMessage message) {
        if (message != null) {
            ClassNode classData = (ClassNode) message.getPayload();
            loadClassData(classData);
            parentView3.setClassName(classData.getClassInfo().getName());
        }
        return CLASS_HEADER;
    }

    public void onUpdate(DataUpdate update) {
        if (update != null) {
            loadClassData(update.getReference());
        }
    }

    /**
     * Only a node with class info rebuilds the table; without it the node still becomes current
     * data, but the table keeps its old rows. Rows are the declared fields, then the methods list,
     * then the fields list, and the stats entry as one last row.
     */
    private void loadClassData(ClassNode classData) {
        if (classData != null) {
            setCurrentData(classData);
            if (classData.getClassInfo() != null) {
                List<Object> rows = new ArrayList<Object>(classData.getClassInfo().getFields());
                rows.addAll(classData.getMethods());
                rows.addAll(classData.getFields());
                rows.add(classData.getStats());
                ((ReferenceTableModel) getRowModel()).setRows(rows);
            }
        }
    }

    public Node getCurrentData() {
        return getClassData();
    }

    protected SortableTableModel createTableModel() {
        return createModel();
    }

}

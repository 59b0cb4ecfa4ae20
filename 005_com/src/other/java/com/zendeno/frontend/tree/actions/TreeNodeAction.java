/*
 * Base for actions on a node of the outgoing-references tree. actionPerformed turns the first
 * selected tree path into a TreeSelection of traversal steps and lets the subclass build a query
 * request from it. It then opens that request, with a filter description, in the result target. A
 * subclass cancels the action by returning null from createData. setTreePanel must be called
 * before any subclass reads the tree panel.
 */
package com.zendeno.frontend.tree.actions;

import com.zendeno.core.base.request.params.QueryRequest;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.FieldDescriptor;
import com.zendeno.core.model.HeapEntry;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.model.ReferenceType;
import com.zendeno.core.model.TraversalOrder;
import com.zendeno.frontend.calltree.legend.AttributeProvider;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.description.FilterDescription;
import com.zendeno.frontend.views.heap.walker.actions.BaseViewAction;
import com.zendeno.frontend.views.heap.walker.references.TreePanel;
import com.zendeno.frontend.views.heap.walker.references.selection.TreeSelection;
import com.zendeno.frontend.graph.tree.OutgoingReferencesView;
import com.zendeno.frontend.graph.tree.PrimitiveDataNode;
import com.zendeno.frontend.graph.tree.ReferenceNode;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public abstract class TreeNodeAction extends BaseViewAction {

    /**
     * Set from outside through setTreePanel and handed out by getIconSize; null until then.
     */
    private TreePanel treePanel;
    private OutgoingReferencesView context;

    protected TreeNodeAction(OutgoingReferencesView context) {
        super(context.getView());
        this.context = context;
    }

    public void setTreePanel(TreePanel treePanel) {
        this.treePanel = treePanel;
    }

    @Override public void actionPerformed(ActionEvent e) {
        TreeSelection selection = buildSelection();
        // createData runs after the selection is built, so subclasses get the full path and may
        // return null to stop here without opening anything.
        QueryRequest data = createData(selection);
        if (data != null) {
            TreePath selPath = getSelectedPath();
            int pathCount = selPath.getPathCount();
            List<AttributeProvider> attrs = null;
            // With only the root selected, no attribute providers are collected and attrs stays
            // null rather than empty.
            if (pathCount > 1) {
                // collect the attribute providers along the path, skipping the root
                attrs = new ArrayList<AttributeProvider>();
                for (int i = 1; i < pathCount; i++) {
                    Object pathComponent = selPath.getPathComponent(i);
                    if (pathComponent instanceof AttributeProvider) {
                        attrs.add((AttributeProvider)pathComponent);
                    }
                }
            }
            getResultTarget().open(data, createResult(data, selection, attrs));
        }
    }

    /**
     * Default result; DataGraphAction overrides this to add data it kept from createData.
     */
    protected FilterDescription createResult(QueryRequest data, TreeSelection selection, List<AttributeProvider> attrs) {
        return new FilterDescription(getDescriptionContext(), selection, attrs, data);
    }

    protected abstract QueryRequest createData(TreeSelection selection);

    protected OutgoingReferencesView getContext() {
        return context;
    }

    public TreePanel getIconSize() {
        return treePanel;
    }

    /**
     * Index of the entry selected in the description context, not of the tree node.
     */
    protected int getObjectIndex(DescriptionContext context) {
        return context.getSelectedEntry().getIndex();
    }

    /** Builds the traversal path of the selected tree path, skipping the root. */
    private TreeSelection buildSelection() {
        TreePath selPath = getSelectedPath();
        int pathCount = selPath.getPathCount();
        List<TraversalOrder> path = new ArrayList<TraversalOrder>();
        for (int i = 1; i < pathCount; i++) {
            Object pathComponent = selPath.getPathComponent(i);
            if (pathComponent instanceof ReferenceNode) {
                ReferenceNode referenceNode = (ReferenceNode)pathComponent;
                HeapEntry ref = referenceNode.getReferenceInfo();
                // A reference without info or target adds no step, so the path can be shorter than
                // the tree depth.
                if (ref != null && ref.getTarget() != null) {
                    ClassInfo cls = ref.getTarget().getClassInfo();
                    if (cls != null) {
                        // For field references the reference kind picks the field list, and
                        // getDepth is the index into it, so the step names the declaring class and
                        // the field. Example: depth 2 on an instance field reference takes the
                        // third entry of getAllFields. Without a field list the step carries the
                        // target's class id and an empty name.
                        switch (ref.getRenderer()) {
                            case INSTANCE_FIELD:
                                ArrayList<FieldDescriptor> fields = cls.getAllFields();
                                if (fields != null) {
                                    FieldDescriptor fieldDescriptor = fields.get(ref.getDepth());
                                    path.add(new TraversalOrder(ref.getRenderer(),
                                                                fieldDescriptor.getDeclaringClass().getClassId(), fieldDescriptor.getName()));
                                } else {
                                    path.add(new TraversalOrder(ref.getRenderer(), cls.getClassId(), ""));
                                }
                                break;
                            case STATIC_FIELD:
                                fields = cls.getStaticFields();
                                if (fields != null) {
                                    FieldDescriptor fieldDescriptor = fields.get(ref.getDepth());
                                    path.add(new TraversalOrder(ref.getRenderer(),
                                                                fieldDescriptor.getDeclaringClass().getClassId(), fieldDescriptor.getName()));
                                } else {
                                    path.add(new TraversalOrder(ref.getRenderer(), cls.getClassId(), ""));
                                }
                                break;
                            // Other reference kinds record only the target class id.
                            default:
                                path.add(new TraversalOrder(ref.getRenderer(), cls.getClassId()));
                                break;
                        }
                    } else {
                        // A target without class info gives a step with just the reference kind.
                        path.add(new TraversalOrder(ref.getRenderer()));
                    }
                }
            } else if (pathComponent instanceof PrimitiveDataNode) {
                PrimitiveDataNode dataNode = (PrimitiveDataNode)pathComponent;
                // A primitive value shown under a class object is read from a static field, and
                // under any other object from an instance field.
                ReferenceType type = dataNode.getTarget().getObjectType() == HeapObjectType.CLASS ?
                                     ReferenceType.STATIC_FIELD : ReferenceType.INSTANCE_FIELD;
                int classId = dataNode.getSource().getDeclaringClass().getClassId();
                String field = dataNode.getSource().getName();
                path.add(new TraversalOrder(type, classId, field));
            }
        }
        // The last path component must be a DefaultMutableTreeNode, or the cast fails.
        return new TreeSelection(path, (DefaultMutableTreeNode)selPath.getLastPathComponent(), getDescriptionContext());
    }

    // only the first selected path is used
    private TreePath getSelectedPath() {
        OutgoingReferencesView context = getContext();
        return context.getSelectionPaths()[0];
    }

}

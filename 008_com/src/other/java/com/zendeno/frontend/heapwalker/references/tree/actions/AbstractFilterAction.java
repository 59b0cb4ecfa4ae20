/*
 * Turns the tree path selected in an outgoing references view into a filter and hands the
 * resulting request to the view's owner. actionPerformed first builds a FilterDescriber from the
 * path's reference nodes. It then asks the subclass's runFilter for a Request, and passes that
 * request, together with a FilterSelectionNode from createRequest, to onUse. Both steps read the
 * first selected path separately, so the selection must stay the same between them. Subclasses
 * supply runFilter and may override createRequest to attach more data.
 */
package com.zendeno.frontend.heapwalker.references.tree.actions;

import com.zendeno.core.model.CallNodeData;
import com.zendeno.core.model.ContextualPath;
import com.zendeno.core.model.FieldInfo;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.data.TypeTag;
import com.zendeno.core.model.PathElement;
import com.zendeno.core.model.ReferenceKind;
import com.zendeno.core.comm.query.requests.Request;
import com.zendeno.frontend.condition.FilterDescriber;
import com.zendeno.frontend.description.FilterSelectionNode;
import com.zendeno.frontend.heap.walker.HeapWalkerView;
import com.zendeno.frontend.heap.walker.views.actions.ContextAction;
import com.zendeno.frontend.references.ReferenceViewBase;
import com.zendeno.frontend.references.nodes.OutgoingReferencesView;
import com.zendeno.frontend.heap.walker.views.references.tree.ReferenceEntry;
import com.zendeno.frontend.references.nodes.ReferenceNode;
import com.zendeno.frontend.E.A.treeview.XmlNode;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public abstract class AbstractFilterAction extends ContextAction {

    /**
     * Set only through setSelectedNode; subclasses read it via getSelectedNode, so it must be set
     * before the action runs if they depend on it.
     */
    private ReferenceViewBase selectedNode;
    private OutgoingReferencesView view;

    protected AbstractFilterAction(OutgoingReferencesView owner) {
        // The superclass gets the view's owner, while the view itself is kept separately for
        // reading the selection.
        super(owner.getOwner());
        this.view = owner;
    }

    public void setSelectedNode(ReferenceViewBase selectedNode) {
        this.selectedNode = selectedNode;
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        FilterDescriber filterDescriber = buildFilterExpression();
        Request query = runFilter(filterDescriber);
        // A null request means runFilter declined, so nothing is passed to the owner.
        if (query != null) {
            TreePath selectedPath = getSelectedPath();
            List<XmlNode> pathNodes;
            int pathCount = selectedPath.getPathCount();
            // A path of only the root gives a null list rather than an empty one; for a path root,
            // A, B the count is 3 and A and B are collected if they are XmlNodes.
            if (pathCount > 1) {
                pathNodes = new ArrayList<XmlNode>();
                for (int i = 1; i < pathCount; i++) {
                    Object pathNode = selectedPath.getPathComponent(i);
                    if (pathNode instanceof XmlNode) {
                        pathNodes.add((XmlNode) pathNode);
                    }
                }
            } else {
                pathNodes = null;
            }
            // The request goes to onUse twice over: once on its own and once inside the
            // FilterSelectionNode.
            getOwner().onUse(query, createRequest(query, filterDescriber, pathNodes));
        }

    }

    /**
     * The default node carries no extra result selection; subclasses can override this to add one.
     */
    protected FilterSelectionNode createRequest(Request buildQuery, FilterDescriber filterDescriber, List<XmlNode> pathNodes) {
        return new FilterSelectionNode(getSelectedState(), filterDescriber, pathNodes, buildQuery);
    }

    protected abstract Request runFilter(FilterDescriber filterDescriber);

    protected OutgoingReferencesView getView() {
        return view;
    }

    public ReferenceViewBase getSelectedNode() {
        return selectedNode;
    }

    /**
     * The current set's count in the heap walker, which the subclasses pass to their filter
     * builders.
     */
    protected int getReferenceCount(HeapWalkerView heapWalker) {
        return heapWalker.getCurrentSet().getCount();
    }

    private FilterDescriber buildFilterExpression() {
        TreePath selectedPath = getSelectedPath();
        int pathCount = selectedPath.getPathCount();
        List<PathElement> elements = new ArrayList<PathElement>();
        // index 0 is the root node, which is not part of the reference path
        for (int i = 1; i < pathCount; i++) {
            Object pathNode = selectedPath.getPathComponent(i);
            if (pathNode instanceof ReferenceNode) {
                ContextualPath reference = ((ReferenceNode) pathNode).getReference();
                if (reference != null) {
                    HeapItemDump context = reference.getContext();
                    if (context != null) {
                        CallNodeData classInfo = context.getClassDesc();
                        if (classInfo != null) {
                            // Field references look up the field by index and record its owner
                            // class id and name. Other kinds record only the context's class id. A
                            // missing class description records just the kind, and a null
                            // reference or context adds nothing for that node.
                            switch (reference.getRefType()) {
                            case INSTANCE_FIELD:
                                // The field index must be within the class's instance field list,
                                // or get throws.
                                FieldInfo field = classInfo.getAllInstanceFields().get(reference.getFieldIndex());
                                elements.add(new PathElement(reference.getRefType(), field.getOwnerClass().getId(), field.getFieldName()));
                                break;
                            case STATIC_FIELD:
                                field = classInfo.getStaticFields().get(reference.getFieldIndex());
                                elements.add(new PathElement(reference.getRefType(), field.getOwnerClass().getId(), field.getFieldName()));
                                break;
                            default:
                                elements.add(new PathElement(reference.getRefType(), classInfo.getId()));
                                break;
                            }
                        } else {
                            elements.add(new PathElement(reference.getRefType()));
                        }
                    }
                }
            } else if (pathNode instanceof ReferenceEntry) {
                ReferenceEntry entry = (ReferenceEntry) pathNode;
                // A ReferenceEntry whose object is a CONCRETE_CLASS becomes a static field
                // element. Any other kind becomes an instance field element.
                PathElement pathElement = new PathElement(entry.getObject().getKind() == TypeTag.CONCRETE_CLASS ? ReferenceKind.STATIC_FIELD : ReferenceKind.INSTANCE_FIELD,
                        entry.getType().getOwnerClass().getId(), entry.getType().getFieldName());
                elements.add(pathElement);
            }
        }
        // The last path component must be a DefaultMutableTreeNode, or this cast throws.
        return new FilterDescriber(elements, (DefaultMutableTreeNode) selectedPath.getLastPathComponent(), getSelectedState());
    }

    /**
     * Only the first path of a multi-selection is used; an empty selection array throws here.
     */
    private TreePath getSelectedPath() {
        OutgoingReferencesView view = getView();
        TreePath[] selection = view.getSelectedPaths();
        return selection[0];
    }


}

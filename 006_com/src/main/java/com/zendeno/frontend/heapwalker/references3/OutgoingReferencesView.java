/*
 * Tree panel for the outgoing references of heap objects. onInit creates the filter actions,
 * createCards then builds the dropdown filter button whose menu wraps two of them, and selection
 * changes enable or disable those actions from the single selected row. When a node's children are
 * fetched, the node's primitive instance or static field values, or its array elements, are added
 * first as FieldNode, ArrayItemNode or TreeNodeBase children before the superclass fetch runs.
 * Those children are read from the object that the session control returns for the node object's
 * id.
 */
package com.zendeno.frontend.heapwalker.references3;

import com.welneria.framework.gui.ButtonUtils;
import com.welneria.framework.gui.DropdownButton;
import com.welneria.framework.gui.ToolTipFreePopupMenu;
import com.zendeno.core.comm.command.ReferenceType;
import com.zendeno.core.model.HeapFieldDescriptor;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.HeapItemType;
import com.zendeno.core.model.ReferenceEntry;
import com.zendeno.core.model.ReferenceKind;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.tree.SortMenuBuilder;
import com.zendeno.frontend.heapwalker2.ReferencesView;
import com.zendeno.frontend.heapwalker.references.AbstractReferenceView;
import com.zendeno.frontend.heapwalker.references.ReferenceQuery;
import com.zendeno.frontend.tree.references.nodes.filter.ApplyCodeSnippetFilterAction;
import com.zendeno.frontend.tree.references.nodes.filter.ApplyRestrictFilterAction;
import com.zendeno.frontend.tree.references.nodes.filter.DialogFilterAction;
import com.zendeno.frontend.tree.references.nodes.filter.ObjectTypeFilterAction;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public class OutgoingReferencesView extends ReferenceTreePanel {

    private static final String TYPE_NAME = "outgoing";
    public static final String VIEW_KEY = "zendeno.views.heapwalker.references.treeOutgoing";

    public OutgoingReferencesView(ReferencesView heapWalker) {
        super(heapWalker);
    }

    @Override
    public String getPanelTitle() {
        return VIEW_KEY;
    }

    /**
     * Set in onInit and null before that, as are the other three actions below.
     */
    private ObjectTypeFilterAction graphToolbarAction;

    public ObjectTypeFilterAction getSortKey() {
        return graphToolbarAction;
    }

    private DialogFilterAction removeItemAction;
    private ApplyRestrictFilterAction removeAllButSelectedAction;
    private ApplyCodeSnippetFilterAction findPathAction;
    /**
     * Created in createCards; setSearchable, removeToolbar and setExpanded use it, so they must
     * not run before that.
     */
    private DropdownButton filterButton;

    public DialogFilterAction getFocusNode() {
        return removeItemAction;
    }

    public ApplyRestrictFilterAction getRootNode() {
        return removeAllButSelectedAction;
    }

    public ApplyCodeSnippetFilterAction flushPending() {
        return findPathAction;
    }

    @Override
    protected ReferenceType getRowProvider() {
        return ReferenceType.OUTGOING;
    }

    /**
     * Each call builds a new OutgoingTreeModel, so createTreeModel and createActions each get
     * their own instance.
     */
    protected OutgoingTreeModel getTotalCount() {
        return new OutgoingTreeModel(this);
    }

    @Override
    protected ReferenceNode createRefNode(ReferenceEntry ref, HeapItemDump target) {
        return new OutgoingReferenceNode(target, ref, getReferenceView());
    }

    @Override
    public String getLabel() {
        return TYPE_NAME;
    }

    @Override
    public TreeCellRenderer createCellRenderer() {
        return new OutgoingReferenceRenderer(getHeapWalkerView(), getReferenceModel());
    }

    @Override
    protected void onInit() {
        super.onInit();

        // Both start disabled and are enabled only by onSelectionChanged once exactly one suitable
        // row is selected.
        removeAllButSelectedAction = new ApplyRestrictFilterAction(this);
        removeAllButSelectedAction.setEnabled(false);
        findPathAction = new ApplyCodeSnippetFilterAction(this);
        findPathAction.setEnabled(false);
        graphToolbarAction = new ObjectTypeFilterAction(this);
        removeItemAction = new DialogFilterAction(this);
    }

    @Override
    protected void createCards() {
        super.createCards();

        // createFilterMenu uses the actions made in onInit, so this must run after it.
        filterButton = new DropdownButton("Apply filter ...",
                DropdownButton.MENU_ICON, createFilterMenu());
        ButtonUtils.applyDefaultStyle(filterButton);
        filterButton.setHorizontalTextPosition(SwingConstants.LEFT);
    }

    private JPopupMenu createFilterMenu() {
        JPopupMenu filterMenu = new ToolTipFreePopupMenu();
        JMenuItem restrictItem = new JMenuItem(removeAllButSelectedAction);
        restrictItem.setText("By restricting the selected value");
        // The menu items take their enabled state and behaviour from the actions but drop the
        // icons and use their own text.
        restrictItem.setIcon(null);
        filterMenu.add(restrictItem);

        JMenuItem snippetItem = new JMenuItem(findPathAction);
        snippetItem.setText("With a code snippet");
        snippetItem.setIcon(null);
        filterMenu.add(snippetItem);
        return filterMenu;
    }

    @Override
    protected SortMenuBuilder createMenuBuilder() {
        return new OutgoingTableSpec(this);
    }

    @Override
    public void setSearchable(boolean searchable) {
        super.setSearchable(searchable);
        filterButton.setVisible(searchable);
    }

    @Override
    public void removeToolbar(Box box) {
        // The filter button goes into the box before the superclass adds its own components.
        box.add(filterButton);
        super.removeToolbar(box);
    }

    @Override
    public void setExpanded(boolean expanded) {
        super.setExpanded(expanded);
        // Expanding or collapsing also sets the filter button's enabled state, replacing what the
        // last selection set.
        filterButton.setEnabled(expanded);
    }

    @Override
    protected void fetchChildren(ReferenceBase parentNode, int startIndex, int endIndex) {
        // Primitive children are added to the node before the superclass fetch runs, and
        // startIndex and endIndex do not limit them.
        addPrimitiveChildren(parentNode);
        super.fetchChildren(parentNode, startIndex, endIndex);
    }

    // Adds the primitive field values or array elements of the node's object as child nodes
    private void addPrimitiveChildren(ReferenceBase parentNode) {
        HeapItemDump parent = parentNode.getObject();
        // Nodes without an object get no primitive children.
        if (parent == null) {
            return;
        }

        if (parent.getKind() == HeapItemType.INSTANCE_OF_CLASS) {
            // Fields and references are matched by position. With fields [int a, Object b, long
            // c], nodes are made for a (index 0, refs.get(0)) and c (index 2, refs.get(2)), while
            // b is skipped as an object type.
            ArrayList fields = parent.getClassInfo().getAllInstanceFields();
            if (fields != null) {
                // The node's object is replaced by the one the session control returns for its id;
                // that object's references are read and it becomes the owner of the new nodes.
                HeapItemDump target = resolveObject(parent);
                ArrayList refs = target.getReferences();
                for (int i = 0; i < fields.size(); i++) {
                    HeapFieldDescriptor field = (HeapFieldDescriptor) fields.get(i);
                    if (!field.isObjectType()) {
                        FieldNode fieldNode = new FieldNode(field, i, refs.get(i), target, ReferenceKind.INSTANCE_FIELD);
                        parentNode.add(fieldNode);
                    }
                }
            }
        } else if (parent.getKind() == HeapItemType.CONCRETE_CLASS) {
            // Same as the instance case but over static fields, tagged STATIC_FIELD.
            ArrayList fields = parent.getClassInfo().getStaticFields();
            if (fields != null) {
                HeapItemDump target = resolveObject(parent);
                ArrayList refs = target.getReferences();
                for (int i = 0; i < fields.size(); i++) {
                    HeapFieldDescriptor field = (HeapFieldDescriptor) fields.get(i);
                    if (!field.isObjectType()) {
                        FieldNode fieldNode = new FieldNode(field, i, refs.get(i), target, ReferenceKind.STATIC_FIELD);
                        parentNode.add(fieldNode);
                    }
                }
            }
        } else if (parent.getKind().isArrayType()) {
            // Every element becomes a child: String elements as TreeNodeBase, all others as
            // ArrayItemNode with their position.
            ArrayList refs = resolveObject(parent).getReferences();
            for (int i = 0; i < refs.size(); i++) {
                Object ref = refs.get(i);
                if (ref instanceof String) {
                    TreeNodeBase stringNode = new TreeNodeBase((String) ref);
                    parentNode.add(stringNode);
                } else {
                    ArrayItemNode itemNode = new ArrayItemNode(i, ref);
                    parentNode.add(itemNode);
                }
            }
        }
    }

    private HeapItemDump resolveObject(HeapItemDump hidump) {
        // getSession() must return a FrontendFrame.
        return ((FrontendFrame) getSession()).getSessionControl().findObject(hidump.getId());
    }

    @Override
    protected void onSelectionChanged(List selection, boolean adjusting, TreePath[] changeEvent) {
        super.onSelectionChanged(selection, adjusting, changeEvent);
        // Only a single selection is inspected, and it must be a ReferenceQuery.
        if (selection.size() == 1) {
            ReferenceQuery row = (ReferenceQuery) selection.get(0);
            // Example: a row with a weak root and no target enables restricting, disables the
            // snippet filter and disables the filter button; a row with a target and no weak root
            // enables both filters and the button.
            boolean onGc = row.getWeakRoot() != null;
            removeAllButSelectedAction.setEnabled(onGc || row.getTarget() != null);
            findPathAction.setEnabled(!onGc && row.getTarget() != null);
            graphToolbarAction.setView(row);
            removeItemAction.setView(row);
            filterButton.setEnabled(!onGc);
        } else {
            // Multiple or empty selections disable both filters but leave the filter button and
            // the view set on the other two actions as they were.
            removeAllButSelectedAction.setEnabled(false);
            findPathAction.setEnabled(false);
        }
    }

    public TreePath[] getSelectedPaths() {
        return getTree().getSelectionPaths();
    }

    public void activateFirstRow() {
        // Row 0 is selected before the shared action fires, so the action runs with that row
        // already selected.
        getTree().setSelectionRow(0);
        getReferenceModel().getSharedAction()
                .actionPerformed(new ActionEvent(this, 0, null));
    }

    @Override
    protected TreeModelBase createTreeModel() {
        return getTotalCount();
    }

    @Override
    protected AbstractReferenceView createActions() {
        return getTotalCount();
    }
}

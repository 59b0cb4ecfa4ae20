/*
 * Panel for the outgoing-reference view of a heap object. It builds the outgoing tree model, nodes
 * and renderer, and adds a filter dropdown backed by two actions. When a node loads, non-object
 * fields of instances and classes become placeholder children and array elements become primitive
 * entries or status nodes; in restricted mode, object-type fields are also added as tagged
 * references. The last seen restricted-mode flag is kept so that a change in that session setting
 * rebuilds the top-level object nodes.
 */
package com.zendeno.frontend.heapwalker2;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

import com.welneria.framework.gui.ActionPopupMenu;
import com.welneria.framework.gui.ButtonLayoutUtils;
import com.welneria.framework.gui.DropdownButton;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.calltree.FieldDescriptor;
import com.zendeno.core.calltree.HeapObject;
import com.zendeno.core.calltree.ObjectReference;
import com.zendeno.core.calltree.ReferenceType;
import com.zendeno.core.calltree.TaggedReference;
import com.zendeno.core.recording.ReferenceDirection;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.calltree.ContextMenu;
import com.zendeno.frontend.views4.ReferencesView;
import com.zendeno.frontend.pathtogc.PathSearchRequest;
import com.zendeno.frontend.pathtogc.ReferencesPanel;
import com.zendeno.frontend.j.c.e.f.f.actions.ApplyRestrictFilterAction;
import com.zendeno.frontend.j.c.e.f.f.actions.ApplySnippetFilterAction;
import com.zendeno.frontend.j.c.e.f.f.actions.CheckedReferencesAction;
import com.zendeno.frontend.j.c.e.f.f.actions.ComputeTreeAction;
import com.zendeno.settings.FilterEvent;

public class OutgoingReferencePanel extends AbstractReferenceView {

    public static final String APPLY_FILTER_BUTTON = "applyFilterButton";
    private static final String OUTGOING_LABEL = "outgoing";
    private CheckedReferencesAction detailAction;
    private ComputeTreeAction infoAction;
    private ApplyRestrictFilterAction restrictAction;
    private ApplySnippetFilterAction snippetAction;
    private DropdownButton filterButton;
    /**
     * Restricted-mode flag as last recorded by onModelChanged or loadChildrenBatch; comparing it
     * with the session setting detects a switch.
     */
    private boolean restrictedMode;

    public OutgoingReferencePanel(ReferencesView parentView) {
        super(parentView);
    }

    public CheckedReferencesAction getSortOrder() {
        return detailAction;
    }

    public ComputeTreeAction getExpansionRoot() {
        return infoAction;
    }

    public ApplyRestrictFilterAction getRootNode() {
        return restrictAction;
    }

    public ApplySnippetFilterAction fireBatchedInserts() {
        return snippetAction;
    }

    @Override
    protected ReferenceDirection getReferenceType() {
        return ReferenceDirection.OUTGOING;
    }

    /**
     * Creates a new model on each call, so every caller gets its own instance.
     */
    protected OutgoingChildFilter getCurrentCount() {
        return new OutgoingChildFilter(this);
    }

    @Override
    protected AbstractHeapTreeNode createReferenceNode(ObjectReference reference, HeapObject entry) {
        // Each reference child uses the heap view as its context panel, which
        // OutgoingReferenceNode later walks up to reach the session window.
        return new OutgoingReferenceNode(entry, reference, getHeapView());
    }

    @Override
    public String getTypeName() {
        return OUTGOING_LABEL;
    }

    @Override
    public TreeCellRenderer createTreeCellRenderer() {
        return new OutgoingTreeRenderer(getOwner(), getController());
    }

    @Override
    public void onModelChanged(FilterEvent change) {
        // Reloads only when the setting actually flips, for example from off to on. The flag is
        // updated after the reload, and the superclass still handles every change.
        boolean restrict = getSessionConf().isRestrictedMode();
        if (restrictedMode != restrict) {
            collapseAndReload();
            restrictedMode = restrict;
        }
        super.onModelChanged(change);
    }

    private void collapseAndReload() {
        // Only direct children of the root that are ObjectNodes are rebuilt; deeper nodes go away
        // with their parents' removed children.
        Enumeration children = ((DefaultMutableTreeNode) getTreeModel().getRoot()).children();
        while (children.hasMoreElements()) {
            Object child = children.nextElement();
            if (child instanceof ObjectNode) {
                ObjectNode node = (ObjectNode) child;
                // Collapsing first makes the rebuilt node reappear closed. nodeStructureChanged
                // then tells the model's listeners that the whole subtree under the node changed.
                getTree().collapsePath(new TreePath(node.getPath()));
                node.removeAllChildren();
                node.populateChildren(node.getObject());
                getTreeModel().nodeStructureChanged(node);
            }
        }
    }

    @Override
    protected void initActions() {
        super.initActions();
        restrictAction = new ApplyRestrictFilterAction(this);
        // Both filter actions start disabled; onSelectionChanged enables them once a single
        // suitable request is selected.
        restrictAction.setEnabled(false);

        snippetAction = new ApplySnippetFilterAction(this);
        snippetAction.setEnabled(false);

        detailAction = new CheckedReferencesAction(this);
        infoAction = new ComputeTreeAction(this);
    }

    @Override
    protected void initialize() {
        super.initialize();
        // createFilterMenu reads restrictAction and snippetAction, so initActions must already
        // have created them when this runs.
        filterButton = new DropdownButton("Apply filter ...", DropdownButton.MENU_ICON, createFilterMenu());
        filterButton.setName(APPLY_FILTER_BUTTON);
        ButtonLayoutUtils.styleButton((AbstractButton) filterButton);
        filterButton.setHorizontalTextPosition(SwingConstants.LEFT);
    }

    private JPopupMenu createFilterMenu() {
        JPopupMenu popupMenu = new ActionPopupMenu();

        // Each item is created from its action, then given menu-specific text and no icon.
        JMenuItem sourceItem = restrictAction.createMenuItem();
        sourceItem.setText("By restricting the selected value");
        sourceItem.setIcon(null);
        popupMenu.add(sourceItem);

        JMenuItem snippetItem = snippetAction.createMenuItem();
        snippetItem.setText("With a code snippet");
        snippetItem.setIcon(null);
        popupMenu.add(snippetItem);

        return popupMenu;
    }

    @Override
    protected ContextMenu createColumnSorter() {
        return new OutgoingToolbarSetup(this);
    }

    @Override
    public void addControls(Box toolBar) {
        toolBar.add(filterButton);
        super.addControls(toolBar);
    }

    @Override
    public void setActionsEnabled(boolean enabled) {
        super.setActionsEnabled(enabled);
        // The dropdown button is toggled here together with the actions the superclass handles.
        filterButton.setEnabled(enabled);
    }

    @Override
    protected void loadChildrenBatch(ObjectNode parent, int startId, int endId) {
        // Refreshes the stored flag so that a later onModelChanged compares against the mode used
        // for this load. The non-reference children are added before the superclass loads the
        // requested batch.
        restrictedMode = getSessionConf().isRestrictedMode();
        loadChildren(parent);
        super.loadChildrenBatch(parent, startId, endId);
    }

    @Override
    protected void beforeLoad(ObjectNode node) {
        super.beforeLoad(node);
        // In restricted mode, object-type fields are added as references tagged by field index.
        // Instances use all fields with the object's own reference type, while classes use only
        // static fields, as static-field references.
        if (getSessionConf().isRestrictedMode()) {
            HeapObject object = node.getObject();
            if (object != null) {
                HeapObjectType type = object.getArrayType();
                if (type == HeapObjectType.INSTANCE) {
                    addReferences(object, object.getClassData().getAllFields(), object.getReferenceType());
                } else if (type == HeapObjectType.CLASS) {
                    addReferences(object, object.getClassData().getStaticFields(), ReferenceType.STATIC_FIELD);
                }
            }
        }
    }

    /**
     * The index passed on is the position in the full field list, not among object fields only:
     * for fields int, Object, String the tagged indices are 1 and 2. A null list adds nothing.
     */
    private void addReferences(HeapObject object, ArrayList<FieldDescriptor> allFields, ReferenceType referenceType) {
        if (allFields != null) {
            for (int i = 0; i < allFields.size(); i++) {
                FieldDescriptor fieldInfo = allFields.get(i);
                if (fieldInfo.isObjectType()) {
                    addReference(new TaggedReference(object, referenceType, i), null);
                }
            }
        }
    }

    /**
     * Adds the children that are not references. Non-object fields of instances and classes become
     * placeholders; each element of an array type becomes a status node if it is a String,
     * otherwise a primitive entry.
     */
    private void loadChildren(ObjectNode node) {
        HeapObject object = node.getObject();
        if (object != null) {
            HeapObjectType t = object.getArrayType();
            if (t == HeapObjectType.INSTANCE) {
                ArrayList<FieldDescriptor> fields = object.getClassData().getAllFields();
                if (fields != null) {
                    // Values are read from the entry the session controller holds for the same
                    // object id; if there is none, no children are added.
                    HeapObject owner = resolveOwner(object);
                    if (owner != null) {
                        ArrayList<Object> values = owner.getValues();
                        // Field i and value i share one index, so the owner's value list must be
                        // at least as long as the field list.
                        for (int i = 0; i < fields.size(); i++) {
                            FieldDescriptor fieldInfo = fields.get(i);
                            if (!fieldInfo.isObjectType()) {
                                node.addChild(new PlaceholderNode(fieldInfo, i, values.get(i), owner,
                                        ReferenceType.INSTANCE_FIELD));
                            }
                        }
                    }
                }
            } else if (t == HeapObjectType.CLASS) {
                ArrayList<FieldDescriptor> fields = object.getClassData().getStaticFields();
                if (fields != null) {
                    HeapObject owner = resolveOwner(object);
                    if (owner != null) {
                        ArrayList<Object> values = owner.getValues();
                        for (int i = 0; i < fields.size(); i++) {
                            FieldDescriptor fieldInfo = fields.get(i);
                            if (!fieldInfo.isObjectType()) {
                                node.addChild(new PlaceholderNode(fieldInfo, i, values.get(i), owner,
                                        ReferenceType.STATIC_FIELD));
                            }
                        }
                    }
                }
            } else if (t.isArray()) {
                HeapObject owner = resolveOwner(object);
                if (owner != null) {
                    ArrayList<Object> values = owner.getValues();
                    for (int i = 0; i < values.size(); i++) {
                        Object obj = values.get(i);
                        if (obj instanceof String) {
                            node.addChild(new StatusNode((String) obj));
                        } else {
                            node.addChild(new PrimitiveArrayEntry(i, obj));
                        }
                    }
                }
            }
        }
    }

    private HeapObject resolveOwner(HeapObject object) {
        // Looks the object up by id through the owning window's controller; that window must be a
        // SessionFrame.
        return ((SessionFrame) getOwner().getWindow()).
                getController().getEntry(object.getObjectId());
    }

    @Override
    protected void onSelectionChanged(List<PathSearchRequest> requests, boolean fromTree, TreePath[] selectionPaths) {
        super.onSelectionChanged(requests, fromTree, selectionPaths);
        // With one request, a type filter allows only the restrict action and disables expand and
        // collapse, while a source or reference filter allows both actions. For example, a source
        // with no type filter enables restrict, snippet, expand and collapse.
        if (requests.size() == 1) {
            PathSearchRequest request = requests.get(0);
            boolean createParent = request.getTypeFilter() != null;
            boolean addBottom = request.getSource() != null || request.getReferenceFilter() != null;
            restrictAction.setEnabled(createParent || addBottom);
            snippetAction.setEnabled(!createParent && addBottom);
            detailAction.update(request);
            infoAction.update(request);
            getExpandAction().setEnabled(!createParent);
            getCollapseAction().setEnabled(!createParent);
        } else {
            // With zero or several requests both filter actions are disabled, and the other
            // actions are not updated.
            restrictAction.setEnabled(false);
            snippetAction.setEnabled(false);
        }
    }

    public void selectFirstRow() {
        // After row 0 is selected, the controller's selection action is run directly with an event
        // carrying id 0 and no command.
        getTreeComponent().setSelectionRow(0);
        getController().getSelectionAction().actionPerformed(new ActionEvent(this, 0, null));
    }

    @Override
    protected AbstractIncomingTreeModel createController() {
        // Controller and presenter are separate OutgoingChildFilter instances, each made by
        // getCurrentCount.
        return getCurrentCount();
    }

    @Override
    protected ReferencesPanel createPresenter() {
        return getCurrentCount();
    }
}

/*
 * Shows, as a lazily expanded tree, the objects that a selected heap object references. When a
 * node loads its children, its field values or array elements are fetched synchronously from the
 * profiling server and wrapped as field, array-element or root nodes. Hidden fields are added as
 * separate entries before expansion, but only while fields are shown. A toolbar drop-down offers
 * value-restriction and script filters. Their enabled state follows the current selection, as do
 * the reference, details, copy, pin and release actions. The field-display setting is recorded at
 * each load, so a later change resets the top-level nodes to collapsed placeholders.
 */
package com.zendeno.frontend.heapwalker.outgoing;

import com.welneria.framework.gui.ButtonHelper;
import com.welneria.framework.gui.DropDownButton;
import com.welneria.framework.gui.ExtendedAction;
import com.welneria.framework.gui.ExtendedPopupMenu;
import com.zendeno.config.ModelUpdate;
import com.zendeno.core.ServerCommand;
import com.zendeno.core.protocol.responses.HeapItemDataResponse;
import com.zendeno.core.protocol.heapwalker.ReferenceDirection;
import com.zendeno.core.protocol.heapwalker.requests.HeapItemRequest;
import com.zendeno.core.heap.FieldInfo;
import com.zendeno.core.heap.HeapObject;
import com.zendeno.core.heap.IndexedObjectReference;
import com.zendeno.core.heap.ObjectKind;
import com.zendeno.core.heap.ObjectReference;
import com.zendeno.core.heap.ReferenceKind;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.heapwalker.references.AbstractReferenceController;
import com.zendeno.frontend.heapwalker.references.ReferenceListItem;
import com.zendeno.frontend.views.heapwalker.Messages;
import com.zendeno.frontend.views.heapwalker.graph.ReferenceContext;
import com.zendeno.frontend.views.heapwalker.graph.references.outgoing.actions.ReferenceAction;
import com.zendeno.frontend.views.heapwalker.graph.references.outgoing.actions.DetailsAction;
import com.zendeno.frontend.views.heapwalker.graph.references.outgoing.actions.CopyAction;
import com.zendeno.frontend.views.heapwalker.graph.references.outgoing.actions.RestrictValueAction;
import com.zendeno.frontend.views.heapwalker.graph.references.outgoing.actions.LiveScriptAction;
import com.zendeno.frontend.views.heapwalker.graph.references.outgoing.actions.DumpScriptAction;
import com.zendeno.frontend.tree.node.NodeMenuBuilder;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.Box;
import javax.swing.JMenuItem;
import javax.swing.SwingConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class OutgoingReferencesView extends AbstractReferenceTreeView {
    public static final String APPLY_FILTER_BUTTON_NAME = "applyFilterButton";
    private static final String OUTGOING_KEY = "outgoing";
    private ReferenceAction referenceAction;
    private DetailsAction detailsAction;
    private CopyAction copyAction;
    private RestrictValueAction restrictValueItem;
    private LiveScriptAction liveScriptItem;
    private DumpScriptAction dumpScriptItem;
    private DropDownButton applyFilterButton;
    /**
     * Field-display setting as of the last child load or the last rebuild. onUpdate compares it
     * with the current setting to detect a change.
     */
    private boolean lastFilterState;

    public OutgoingReferencesView(ReferenceContext referenceContext) {
        super(referenceContext);
    }

    public ReferenceAction getReferenceAction() {
        return referenceAction;
    }

    public DetailsAction getDetailsAction() {
        return detailsAction;
    }

    public CopyAction getCopyAction() {
        return copyAction;
    }

    public RestrictValueAction getRestrictValueItem() {
        return restrictValueItem;
    }

    public LiveScriptAction getLiveScriptItem() {
        return liveScriptItem;
    }

    public DumpScriptAction getDumpScriptItem()
    {
        return dumpScriptItem;
    }

    @Override
    protected ReferenceDirection getDataSource() {
        return ReferenceDirection.OUTGOING;
    }

    /**
     * Each call returns a new ProfilerBase, so getModelAdapter and createController each receive a
     * separate instance.
     */
    protected ProfilerBase newTreeModel() {
        return new ProfilerBase(this);
    }

    @Override
    protected AbstractReferenceNode createEntryNode(ObjectReference objectReference, HeapObject targetObject) {
        return new TransitiveReferenceNode(targetObject, objectReference, getTreeContext());
    }

    @Override
    protected String getTitle() {
        return Messages.localize("heap.walker.outgoing.references.view.title");
    }

    @Override
    public String getName() {
        return OUTGOING_KEY;
    }

    @Override
    public TreeCellRenderer createTreeCellRenderer() {
        return new OutgoingCellRenderer(getSession(), getProvider());
    }

    @Override
    public void onUpdate(ModelUpdate modelUpdate) {
        // A rebuild happens only when the showing-fields setting differs from the recorded one.
        // The flag is updated afterwards, so repeated updates with the same setting do nothing.
        boolean showingFields = getSettings().isShowingFields();
        if (lastFilterState != showingFields) {
            refreshExpandedChildren();
            lastFilterState = showingFields;
        }

        super.onUpdate(modelUpdate);
    }

    /**
     * Only direct children of the root that are AbstractObjectNodes are reset. Each is collapsed,
     * emptied and given a placeholder, so expanding it again reloads its children under the
     * current setting. nodeStructureChanged tells the tree model that the subtree was replaced.
     */
    private void refreshExpandedChildren() {
        DefaultMutableTreeNode defaultMutableTreeNode =
            ((DefaultMutableTreeNode) getTreeNodeModel().getRoot());
        for (Enumeration<TreeNode> childrenEnumeration = defaultMutableTreeNode.children();
             childrenEnumeration.hasMoreElements();) {
            Object child = childrenEnumeration.nextElement();
            if (child instanceof AbstractObjectNode) {
                AbstractObjectNode abstractObjectNode = (AbstractObjectNode) child;
                getTree().collapsePath(new TreePath(abstractObjectNode.getPath()));
                abstractObjectNode.removeAllChildren();
                abstractObjectNode.addPlaceholderChild(abstractObjectNode.getObject(), this);
                getTreeNodeModel().nodeStructureChanged(abstractObjectNode);
            }
        }
    }

    @Override
    protected void initSortActions() {
        super.initSortActions();

        restrictValueItem = new RestrictValueAction(this);
        restrictValueItem.setEnabled(false);
        liveScriptItem = new LiveScriptAction(this);
        dumpScriptItem = new DumpScriptAction(this);

        referenceAction = new ReferenceAction(this);
        detailsAction = new DetailsAction(this);
        copyAction = new CopyAction(this);
    }

    @Override
    protected void initComponents() {
        super.initComponents();

        // The drop-down button opens the filter popup rather than performing an action of its own.
        applyFilterButton = new DropDownButton(Messages.localize("apply.filter.menu"), DropDownButton.DEFAULT_STYLE,
                       createFilterMenu());
        applyFilterButton.setName(APPLY_FILTER_BUTTON_NAME);
        ButtonHelper.configureToolbarButton(applyFilterButton);
        applyFilterButton.setHorizontalTextPosition(SwingConstants.LEFT);
    }

    private ExtendedPopupMenu createFilterMenu() {
        ExtendedPopupMenu filterMenu = new ExtendedPopupMenu();
        filterMenu.add(createMenuItem(restrictValueItem, Messages.localize("by.restricting.value.menu")));
        filterMenu.add(createMenuItem(liveScriptItem,
                                      Messages.localize("with.script.filter.live.menu")));
        filterMenu.add(createMenuItem(dumpScriptItem,
                                      Messages.localize("with.script.filter.dump.menu")));
        return filterMenu;
    }

    /**
     * Replaces the action's own text with the menu-specific label and clears the icon, so the
     * drop-down entries are text only.
     */
    private JMenuItem createMenuItem(ExtendedAction action, String name) {
        final JMenuItem menuItem = action.createMenuItem();
        menuItem.setText(name);
        menuItem.setIcon(null);
        return menuItem;
    }

    @Override
    protected NodeMenuBuilder createColumnSorter() {
        return new OutgoingNodeMenu(this);
    }

    @Override
    public void addToolbarComponents(Box toolbar) {
        toolbar.add(applyFilterButton);
        super.addToolbarComponents(toolbar);
    }

    @Override
    public void setViewEnabled(boolean viewEnabled) {
        super.setViewEnabled(viewEnabled);
        // The filter button is enabled and disabled together with the rest of the view.
        applyFilterButton.setEnabled(viewEnabled);
    }

    @Override
    protected void loadChildrenOf(AbstractObjectNode treeNode, int startIndex, int childLimit) {
        // Recording the setting here keeps onUpdate from rebuilding nodes that were just loaded
        // under it. Field and element nodes are added before the base class loads its children.
        lastFilterState = getSettings().isShowingFields();
        refreshChildren(treeNode);
        super.loadChildrenOf(treeNode, startIndex, childLimit);
    }

    @Override
    protected void onBeforeExpand(AbstractObjectNode treeNode) {
        super.onBeforeExpand(treeNode);
        // Hidden fields become entries only while fields are shown. A node without an object is
        // skipped. Instance fields use the object's own field kind, while class fields are always
        // reported as STATIC_FIELD.
        if (getSettings().isShowingFields()) {
            HeapObject object = treeNode.getObject();
            if (object == null)
                return;

            if (object.getKind() == ObjectKind.INSTANCE) {
                addReferencedObjects(object, object.getData().getInstanceFields(), object.getFieldKind());
            }
            else if (object.getKind() == ObjectKind.CLASS) {
                addReferencedObjects(object, object.getData().getStaticFields(), ReferenceKind.STATIC_FIELD);
            }
        }
    }

    /**
     * Only hidden fields become entries here, each pointing by index i into the same list. Visible
     * fields are added as FieldReferenceNodes in refreshChildren, so the two methods split the
     * list between them. A null list adds nothing.
     */
    private void addReferencedObjects(HeapObject object, ArrayList<FieldInfo> fields, ReferenceKind referenceKind) {
        if (fields == null)
            return;

        for (int i = 0; i < fields.size(); i++) {
            FieldInfo field = fields.get(i);
            if (field.isHidden()) {
                IndexedObjectReference ior = new IndexedObjectReference(object, referenceKind, i);
                addEntry(ior, null);
            }
        }
    }

    /**
     * Adds one child per visible field, or per array element or element group, using values
     * fetched from the server. If the owner has no object, or the fetch returns null, nothing is
     * added.
     */
    private void refreshChildren(AbstractObjectNode treeNode) {
        HeapObject owner = treeNode.getObject();
        if (owner == null)
            return;

        ObjectKind kind = owner.getKind();
        if (kind == ObjectKind.INSTANCE) {
            ArrayList<FieldInfo> fields = owner.getData().getInstanceFields();
            if (fields != null) {
                ArrayList<Object> fieldValues = loadObjectValues(owner);
                if (fieldValues != null) {
                    for (int i = 0; i < fields.size(); i++) {
                        FieldInfo field = fields.get(i);
                        if (!field.isHidden()) {
                            // The same index i is used for both the fields list and the server
                            // values. The values must therefore line up with the fields by
                            // position and hold at least fields.size() entries, or get throws
                            // IndexOutOfBoundsException.
                            Object fieldValue = fieldValues.get(i);
                            treeNode.add(new FieldReferenceNode(field, i, fieldValue, owner, ReferenceKind.INSTANCE_FIELD));
                        }
                    }
                }
            }
        }
        else if (kind == ObjectKind.CLASS) {
            ArrayList<FieldInfo> fields = owner.getData().getStaticFields();
            if (fields != null) {
                ArrayList<Object> fieldValues = loadObjectValues(owner);
                if (fieldValues != null) {
                    for (int i = 0; i < fields.size(); i++) {
                        FieldInfo field = fields.get(i);
                        if (!field.isHidden()) {
                            Object fieldValue = fieldValues.get(i);
                            treeNode.add(new FieldReferenceNode(field, i, fieldValue, owner, ReferenceKind.STATIC_FIELD));
                        }
                    }
                }
            }
        }
        else if (kind.isArray()) {
            ArrayList<Object> elements = loadObjectValues(owner);
            if (elements != null) {
                if (kind.isObjectArray()) {
                    // object array elements are grouped into nodes of 16 entries
                    List<Object> pendingObjects = new ArrayList<Object>();
                    int nextArrayElement = 0;
                    for (Object element : elements) {
                        // A String element becomes its own RootNode. The partial group collected
                        // so far is flushed first, so the order of elements is kept.
                        if (element instanceof String) {
                            addPendingObjects(treeNode, pendingObjects, nextArrayElement);
                            treeNode.add(new RootNode((String) element));
                        }
                        else {
                            pendingObjects.add(element);
                            if (pendingObjects.size() == 16) {
                                // nextArrayElement counts groups, not elements. Forty non-String
                                // elements give groups 0 and 1 of 16 each, and the final flush
                                // adds group 2 with the remaining 8.
                                treeNode.add(new ArrayElementNode(nextArrayElement++, pendingObjects.toArray()));
                                pendingObjects.clear();
                            }
                        }
                    }

                    addPendingObjects(treeNode, pendingObjects, nextArrayElement);
                }
                else {
                    // Each element of a non-object array gets its own node, numbered by its
                    // position in the list; String elements also use up a position.
                    for (int i = 0; i < elements.size(); i++) {
                        Object element = elements.get(i);
                        if (element instanceof String) {
                            treeNode.add(new RootNode((String) element));
                        }
                        else {
                            treeNode.add(new ArrayElementNode(i, element));
                        }
                    }
                }
            }
        }
    }

    private void addPendingObjects(AbstractObjectNode treeNode, List<Object> pendingObjects,
                                   int nextArrayElement) {
        // An empty list adds nothing, so consecutive String elements create no empty groups.
        if (!pendingObjects.isEmpty()) {
            treeNode.add(new ArrayElementNode(nextArrayElement, pendingObjects.toArray()));
        }
    }

    private ArrayList<Object> loadObjectValues(HeapObject heapObject) {
        // Blocks the calling thread on a synchronous request for the object's id. The profiler
        // must be a FrontendSession for the cast to succeed. A null response yields null, which
        // callers treat as having no values.
        FrontendSession frontendSession = (FrontendSession) getSession().getProfiler();
        HeapItemDataResponse response =
            frontendSession.getConnection().executeSync(ServerCommand.HEAP_DUMP_DATA_SINGLE_HEAPITEM_DATA,
                                                        new HeapItemRequest(heapObject.getId()), HeapItemDataResponse.class);

        if (response != null)
            return response.getItems();
        return null;
    }

    @Override
    protected void updateActions(List<ReferenceListItem> items, boolean selectionIsSingeLeaf,
                                 TreePath[] selectedPaths) {
        super.updateActions(items, selectionIsSingeLeaf, selectedPaths);
        // With exactly one item selected: value restriction needs an object, field or array
        // target. Script filters need a field or array target but no object, and pin/release
        // likewise require no target object. For example, a field holding an object value enables
        // restriction only.
        if (items.size() == 1) {
            ReferenceListItem item = items.getFirst();
            boolean targetIsObject = item.getTargetObject() != null;
            boolean hasField = (item.getTargetField() != null || item.getTargetArray() != null);

            restrictValueItem.setEnabled(targetIsObject || hasField);
            liveScriptItem.setEnabled(!targetIsObject && hasField);
            dumpScriptItem.setEnabled(!targetIsObject && hasField);

            referenceAction.setItem(item);
            detailsAction.setItem(item);
            copyAction.setItem(item);

            getPinAction().setEnabled(!targetIsObject);
            getReleaseAction().setEnabled(!targetIsObject);
        }
        else {
            // With zero or several items selected, value restriction is turned off and both script
            // filters are turned on.
            restrictValueItem.setEnabled(false);
            liveScriptItem.setEnabled(true);
            dumpScriptItem.setEnabled(true);
        }
    }

    public void refreshRoot() {
        // Row 0 is selected first so that the provider's refresh action runs against the top row.
        // The action event uses id 0 and no command string.
        getSelectionTree().setSelectionRow(0);
        getProvider().getRefreshAction().actionPerformed(new ActionEvent(this, 0, null));
    }

    @Override
    protected ReferenceTreeProvider getModelAdapter() {
        return newTreeModel();
    }

    @Override
    protected AbstractReferenceController createController() {
        return newTreeModel();
    }
}

/*
 * Outgoing-reference tree view. It wires the outgoing children provider, OutgoingReferenceNode
 * creation, ReferenceTreeRenderer2, the OutgoingViewLegend menu and an apply-filter drop-down.
 * When a node loads, its heap item is fetched over the frontend connection and its primitive field
 * values or array contents are added as children before the inherited reference loading.
 * Afterwards, in show-all-fields mode, an entry is added for each object-typed field. Flipping
 * that setting resets the root's children to placeholders, and selection changes enable or disable
 * the filter and navigation actions.
 */
package com.zendeno.frontend.graph.tree;

import com.welneria.framework.gui.ButtonBars;
import com.welneria.framework.gui.DefaultPopupMenu;
import com.welneria.framework.gui.DropDownButton;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.calltree.request.ReferenceDirection;
import com.zendeno.core.base.request.params.HeapItemRequest;
import com.zendeno.core.snapshot.ClassDescException;
import com.zendeno.core.model.FieldDescriptor;
import com.zendeno.core.model.HeapEntry;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.heap2.ReferenceType;
import com.zendeno.core.model.ReferenceWithOwner;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.calltree.legend.NodeContextMenu;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heapwalker.views.ReferencesTab;
import com.zendeno.frontend.references.view.AbstractReferencesView;
import com.zendeno.frontend.heap.walker.references.view.SelectionInfo;
import com.zendeno.frontend.tree.actions.DataGraphAction;
import com.zendeno.frontend.tree.actions.FilterSnippetAction;
import com.zendeno.frontend.tree.actions.RestrictValueFilterAction;
import com.zendeno.frontend.tree.actions.ShowPathAction;
import com.zendeno.settings.SettingsChangeEvent;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JMenuItem;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
* 输出引用视图，以树形结构展示实例的引用链
*/
public class OutgoingReferencesView extends AbstractReferenceView
{
    public static final String APPLY_FILTER_BUTTON_NAME = "applyFilterButton";
    private static final String OUTGOING_TYPE = "outgoing";
    private RestrictValueFilterAction byValueMenu;
    private FilterSnippetAction codeSnippetMenu;
    private DropDownButton applyFilterButton;
    private ShowPathAction restrictionFilter;
    private DataGraphAction expressionFilter;
    /**
     * The show-all-fields value at the last load; settingsChanged compares against it to detect a
     * real change.
     */
    private boolean lastFilterState;

    public OutgoingReferencesView(ReferencesTab tab)
    {
        super(tab);
    }

    /**
     * These four getters return the actions created in initColumnActions, and each is null until
     * that has run.
     */
    public ShowPathAction getSortType()
    {
        return this.restrictionFilter;
    }

    public DataGraphAction getAnchorNode()
    {
        return this.expressionFilter;
    }

    public RestrictValueFilterAction createColumnActions()
    {
        return this.byValueMenu;
    }

    public FilterSnippetAction flushInserts()
    {
        return this.codeSnippetMenu;
    }

    protected ReferenceDirection getReferenceDirection() {
        return ReferenceDirection.OUTGOING;
    }

    /**
    * 创建子节点提供者
    */
    protected OutgoingChildrenProvider getGeneration()
    {
        // Each call builds a new provider, so createRootModel and createHelper each get their own
        // instance.
        return new OutgoingChildrenProvider(this);
    }

    protected ReferenceNode createNodeFor(HeapEntry entry, HeapItem item)
    {
        return new OutgoingReferenceNode(item, entry, getView());
    }

    protected String getTitleKey()
    {
        return HeapWalkerMessages.getString("heap.walker.outgoing.references.view.title");
    }

    public String getViewName()
    {
        return "outgoing";
    }

    /**
    * 输出引用树渲染器
    */
    public TreeCellRenderer createTreeCellRenderer() {
        return new ReferenceTreeRenderer2(getDescriptionContext(), getController());
    }

    public void settingsChanged(SettingsChangeEvent event)
    {
        boolean showAllFields = getViewSettings().isShowAllFields();
        // Only a flip of show-all-fields resets the tree; other settings changes go straight to
        // the inherited handling.
        if (this.lastFilterState != showAllFields) {
            resetOutgoingNodes();
            this.lastFilterState = showAllFields;
        }
        super.settingsChanged(event);
    }

    private void resetOutgoingNodes() {
        // Only direct children of the root are reset, and their subtrees go with
        // removeAllChildren.
        Enumeration enumeration = ((DefaultMutableTreeNode)getTreeModel().getRoot()).children();
        while (enumeration.hasMoreElements()) {
            Object o = enumeration.nextElement();
            if (o instanceof TreeNodeBase) {
                TreeNodeBase tn = (TreeNodeBase)o;
                // The path is collapsed before its children are removed. The placeholder makes the
                // node expandable again, and the structure event makes the tree reread it, so the
                // next expansion reloads under the current setting.
                getTreeComponent().collapsePath(new TreePath(tn.getPath()));
                tn.removeAllChildren();
                tn.addPlaceholderChild(tn.getObject());
                getTreeModel().nodeStructureChanged(tn);
            }
        }
    }

    protected void initColumnActions()
    {
        super.initColumnActions();
        this.byValueMenu = new RestrictValueFilterAction(this);
        // Both filter actions start disabled; updateSelectionState enables them once a suitable
        // single row is selected.
        this.byValueMenu.setEnabled(false);
        this.codeSnippetMenu = new FilterSnippetAction(this);
        this.codeSnippetMenu.setEnabled(false);
        this.restrictionFilter = new ShowPathAction(this);
        this.expressionFilter = new DataGraphAction(this);
    }

    protected void initTableState()
    {
        super.initTableState();
        // The menu is built from byValueMenu and codeSnippetMenu, so initColumnActions must
        // already have run, or the menu build fails on null fields.
        this.applyFilterButton = new DropDownButton(HeapWalkerMessages.getString("apply.filter.menu"), DropDownButton.ARROW_ICON, 
        createApplyFilterMenu());
        this.applyFilterButton.setName("applyFilterButton");
        ButtonBars.normalizeButton((AbstractButton) this.applyFilterButton);
        // 2 is SwingConstants.LEFT, which puts the text to the left of the drop-down arrow.
        this.applyFilterButton.setHorizontalTextPosition(2);
    }

    private DefaultPopupMenu createApplyFilterMenu()
    {
        DefaultPopupMenu menu = new DefaultPopupMenu();
        // Each item is created from its action, then given filter-specific text and no icon.
        JMenuItem item = this.byValueMenu.createMenuItem();
        item.setText(HeapWalkerMessages.getString("by.restricting.value.menu"));
        item.setIcon(null);
        menu.add(item);

        item = this.codeSnippetMenu.createMenuItem();
        item.setText(HeapWalkerMessages.getString("with.code.snippet.menu"));
        item.setIcon(null);
        menu.add(item);
        return menu;
    }

    /**
    * 创建菜单
    */
    protected NodeContextMenu createColumnHandler()
    {
        return new OutgoingViewLegend(this);
    }

    public void addToolBarItems(Box box)
    {
        // The filter button is placed before the inherited toolbar items.
        box.add(this.applyFilterButton);
        super.addToolBarItems(box);
    }

    public void setEnabledState(boolean enabled)
    {
        super.setEnabledState(enabled);
        this.applyFilterButton.setEnabled(enabled);
    }

    protected void loadChildren(TreeNodeBase node, int start, int count)
    {
        // Stored here so that settingsChanged later sees whether show-all-fields has changed since
        // this load.
        this.lastFilterState = getViewSettings().isShowAllFields();

        // Primitive values are added before the inherited loading runs.
        refreshNode(node);
        super.loadChildren(node, start, count);
    }

    protected void afterLoad(TreeNodeBase node)
    {
        super.afterLoad(node);
        // Object-typed fields are added only in show-all-fields mode and after the inherited
        // loading; refreshNode has already added the primitive fields.
        if (getViewSettings().isShowAllFields()) {
            HeapItem item = node.getObject();
            if (item != null) {
                if (item.getType() == HeapObjectType.INSTANCE) {
                    // Instances use the item's own field reference type, while classes list their
                    // static fields as STATIC_FIELD references.
                    addFieldEntries(item, item.getClassDescriptor().getInstanceFields(), item.getFieldReferenceType());
                }
                else if (item.getType() == HeapObjectType.CLASS) {
                    addFieldEntries(item, item.getClassDescriptor().getStaticFields(), ReferenceType.STATIC_FIELD);
                }
            }
        }
    }

    private void addFieldEntries(HeapItem owner, ArrayList<FieldDescriptor> fields, ReferenceType type) {
        if (fields != null)
            for (int i = 0; i < fields.size(); i++) {
                FieldDescriptor field = (FieldDescriptor)fields.get(i);
                // i is the field's position in the full field list, primitive fields included,
                // which matches the value position refreshNode uses.
                if (field.isObjectType())
                    addInstance(new ReferenceWithOwner(owner, type, i), null);
            }
    }

    private void refreshNode(TreeNodeBase refreshedNode)
    {
        // A node without a heap item gets no primitive children.
        HeapItem refreshedItem = refreshedNode.getObject();
        if (refreshedItem != null) {
            HeapObjectType type = refreshedItem.getType();
            ArrayList fields;
            if (type == HeapObjectType.INSTANCE) {
                fields = refreshedItem.getClassDescriptor().getInstanceFields();
                if (fields != null) {
                    // The item is fetched again to get its values; if no response comes back, no
                    // children are added.
                    HeapItem refreshedItemRefreshed = fetchReferencedObject(refreshedItem);
                    if (refreshedItemRefreshed != null) {
                        // Field i pairs with value i in the fetched list, and only non-object
                        // fields become PrimitiveDataNodes.
                        ArrayList list = refreshedItemRefreshed.getValues();
                        for (int i = 0; i < fields.size(); i++) {
                            FieldDescriptor field = (FieldDescriptor)fields.get(i);
                            if (!field.isObjectType())
                                refreshedNode.add(new PrimitiveDataNode(field, i, list.get(i), refreshedItemRefreshed, ReferenceType.INSTANCE_FIELD));
                        }
                    }
                }
            } else if (type == HeapObjectType.CLASS) {
                // Same as the instance case, but over static fields and tagged STATIC_FIELD.
                fields = refreshedItem.getClassDescriptor().getStaticFields();
                if (fields != null) {
                    HeapItem refreshedItemRefreshed = fetchReferencedObject(refreshedItem);
                    if (refreshedItemRefreshed != null) {
                        ArrayList list = refreshedItemRefreshed.getValues();
                        for (int i = 0; i < fields.size(); i++) {
                            FieldDescriptor field = (FieldDescriptor)fields.get(i);
                            if (!field.isObjectType())
                                refreshedNode.add(new PrimitiveDataNode(field, i, list.get(i), refreshedItemRefreshed, ReferenceType.STATIC_FIELD));
                        }
                    }
                }
            } else if (type.isPrimitiveArray()) {
                HeapItem refreshedItemRefreshed = fetchReferencedObject(refreshedItem);
                if (refreshedItemRefreshed != null) {
                    ArrayList list = refreshedItemRefreshed.getValues();
                    // Byte and char arrays are grouped into nodes of 16 values. For example, 40
                    // values give chunks at indexes 0 and 16 inside the loop, and the last 8
                    // values go to index 32 through addArrayChunk.
                    if (type.isByteOrChar()) {
                        // byte and char arrays are shown in chunks of 16 values per node
                        List chunk = new ArrayList();
                        int chunkIndex = 0;
                        Iterator it = list.iterator();
                        while (it.hasNext()) {
                            Object o = it.next();
                            // A String element ends the current group: pending values are flushed
                            // as a shorter node, and then the text is added as its own leaf.
                            if ((o instanceof String)) {
                                addArrayChunk(refreshedNode, chunk, chunkIndex);
                                chunk.clear();
                                refreshedNode.add(new TextLeafNode((String)o));
                            } else {
                                chunk.add(o);
                                if (chunk.size() == 16) {
                                    refreshedNode.add(new PrimitiveArrayNode(chunkIndex++, chunk.toArray()));
                                    chunk.clear();
                                }
                            }
                        }
                        // Flushes the final partial group; an empty group adds nothing.
                        addArrayChunk(refreshedNode, chunk, chunkIndex);
                    } else {
                        // Other primitive arrays get one node per element, indexed by list
                        // position, and String elements become text leaves.
                        for (int i = 0; i < list.size(); i++) {
                            Object elem = list.get(i);
                            if ((elem instanceof String)) refreshedNode.add(new TextLeafNode((String)elem)); else
                                refreshedNode.add(new PrimitiveArrayNode(i, elem));
                        }
                    }
                }
            }
        }
    }

    private void addArrayChunk(TreeNodeBase node, List<Object> chunk, int chunkIndex) {
        if (!chunk.isEmpty())
            node.add(new PrimitiveArrayNode(chunkIndex, chunk.toArray()));
    }

    private HeapItem fetchReferencedObject(HeapItem item)
    {
        // Sends a single-item data request with the item's id through the frontend connection; the
        // typed response's class descriptor holds the item with its values.
        ClassDescException response = (ClassDescException)((FrontendContext)getDescriptionContext().getOwner()).getConnection().executeSync(CommandType.HEAP_DUMP_DATA_SINGLE_HEAPITEM_DATA, new HeapItemRequest(item.getId()), 
            ClassDescException.class);
        if (response != null) return response.getClassDesc();
        return null;
    }

    protected void updateSelectionState(List<SelectionInfo> selections, boolean adjusting, TreePath[] paths)
    {
        super.updateSelectionState(selections, adjusting, paths);
        // The filter menus need exactly one selected row; any other count disables both and leaves
        // the remaining actions as they were.
        if (selections.size() == 1) {
            SelectionInfo selection = (SelectionInfo)selections.get(0);
            boolean primitive = selection.getPrimitiveValue() != null;
            boolean hasUsefulSnippetInfo = (selection.getField() != null) || (selection.getHeapEntry() != null);
            // A primitive value allows filtering by value but not by code snippet. Selecting an
            // int field enables only byValueMenu, while a reference with a field or heap entry
            // enables both.
            this.byValueMenu.setEnabled((primitive) || (hasUsefulSnippetInfo));
            this.codeSnippetMenu.setEnabled((!primitive) && (hasUsefulSnippetInfo));
            
            this.restrictionFilter.updateForSelection(selection);
            this.expressionFilter.updateForSelection(selection);
            // The selection and objects actions are disabled for primitive rows.
            this.getSelectionAction().setEnabled(!primitive);
            this.getObjectsAction().setEnabled(!primitive);
        } else {
            this.byValueMenu.setEnabled(false);
            this.codeSnippetMenu.setEnabled(false);
        }
    }

    public void selectFirstRow()
    {
        getTree().setSelectionRow(0);
        // Row 0 is selected first, so the select action fired with a synthetic event works on that
        // row.
        getController().getSelectAction().actionPerformed(new ActionEvent(this, 0, null));
    }

    protected ChildrenProvider createRootModel()
    {
        return getGeneration();
    }

    protected AbstractReferencesView createHelper()
    {
        return getGeneration();
    }
}

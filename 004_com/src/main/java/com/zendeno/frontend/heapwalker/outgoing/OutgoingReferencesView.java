/*
 * Drives the outgoing references pane of the heap walker. It creates the tree model, the renderer,
 * the column model, the filter actions and the apply-filter popup button. When a node expands,
 * populateChildren adds rows for non-reference fields of instances and classes and for primitive
 * array elements, read from the snapshot object with the same id. This happens before the base
 * expansion adds its own children. populateNode adds a reference row for each reference field when
 * the show-all-fields option is on. lastFilterState remembers that option, so handleUpdate can
 * rebuild the top-level nodes after it is toggled.
 */
package com.zendeno.frontend.heapwalker.outgoing;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

import com.welneria.framework.gui.ButtonLayoutUtils;
import com.welneria.framework.gui.PopupButton;
import com.welneria.framework.gui.ThemedPopupMenu;
import com.zendeno.backend.UpdateEvent;
import com.zendeno.core.config.heap.ReferenceDirection;
import com.zendeno.core.events.FieldDescriptor;
import com.zendeno.core.events.FieldReference;
import com.zendeno.core.events.HeapItem;
import com.zendeno.core.events.HeapObjectSource;
import com.zendeno.core.events.ItemType;
import com.zendeno.core.events.ReferencePath;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.tree.legend.ColumnModel;
import com.zendeno.frontend.views.heapwalker.panes.HeapWalkerHost;
import com.zendeno.frontend.references.HeapSelection;
import com.zendeno.frontend.references.ReferencesView;
import com.zendeno.frontend.views.heapwalker.panes.references.outgoing.actions.FilterAction;
import com.zendeno.frontend.views.heapwalker.panes.references.outgoing.actions.RestrictMenuItem;
import com.zendeno.frontend.views.heapwalker.panes.references.outgoing.actions.SnippetMenuItem;
import com.zendeno.frontend.views.heapwalker.panes.references.outgoing.actions.TraversalAction;

public class OutgoingReferencesView extends ReferenceViewBase {

  public static final String APPLY_FILTER_BUTTON_NAME = "applyFilterButton";

  private static final String OUTGOING_VIEW_ID = "outgoing";

  private TraversalAction traversalAction;
  private FilterAction filterAction;
  private RestrictMenuItem restrictMenu;
  private SnippetMenuItem snippetMenu;
  private PopupButton applyFilterButton;
  /**
   * Value of the show-all-fields option when nodes were last expanded. It starts as false.
   */
  private boolean lastFilterState;

  public OutgoingReferencesView(HeapWalkerHost host) {
    super(host);
  }

  public TraversalAction getTraversalAction() {
    return traversalAction;
  }

  public FilterAction getFilterAction() {
    return filterAction;
  }

  public RestrictMenuItem getRestrictMenu() {
    return restrictMenu;
  }

  public SnippetMenuItem getSnippetMenu() {
    return snippetMenu;
  }

  @Override
  protected ReferenceDirection getReferenceMode() {
    return ReferenceDirection.OUTGOING;
  }

  /**
   * Each call builds a new ArrayOutgoingView, so createRowModel and createNodeProvider each
   * receive a separate instance.
   */
  protected ArrayOutgoingView createOutgoingModel() {
    return new ArrayOutgoingView(this);
  }

  @Override
  protected ReferenceNodeBase createChildNode(ReferencePath path, HeapItem item) {
    return new OutgoingReferenceNode(item, path, getViewContext());
  }

  @Override
  protected String getTitle() {
    return FrontendMessages.getMessage("heap.walker.outgoing.references.view.title");
  }

  @Override
  public String getViewName() {
    return OUTGOING_VIEW_ID;
  }

  @Override
  public TreeCellRenderer createTreeCellRenderer() {
    return new LegendRenderer(getHeapWalkerView(), getDataModel());
  }

  @Override
  public void handleUpdate(UpdateEvent event) {
    // When the option changed since the last expansion, the top-level nodes are reset before the
    // base update, so their children get rebuilt under the new option. Because lastFilterState
    // starts false, the first update with the option on also triggers a reset.
    boolean filterState = getViewOptions().isShowAllFields();
    if (lastFilterState != filterState) {
      resetChildNodes();
      lastFilterState = filterState;
    }

    super.handleUpdate(event);
  }

  private void resetChildNodes() {
    // Only direct children of the root are visited. Deeper nodes disappear along with their
    // parent's subtree when removeAllChildren runs.
    Enumeration nodeEnum = ((DefaultMutableTreeNode) getTreeModel().getRoot()).children();
    while (nodeEnum.hasMoreElements()) {
      Object childNode = nodeEnum.nextElement();
      if (childNode instanceof HeapNode) {
        HeapNode node = (HeapNode) childNode;
        // The node is collapsed before its children are removed, so the tree keeps no expanded
        // paths into rows that no longer exist.
        getReferenceTree().collapsePath(new TreePath(node.getPath()));
        node.removeAllChildren();
        // The node is re-initialised with its own heap item, then nodeStructureChanged tells the
        // tree model's listeners that its subtree changed.
        node.reset(node.getHeapItem());
        getTreeModel().nodeStructureChanged(node);
      }
    }
  }

  @Override
  protected void initActions() {
    super.initActions();
    // Both filter menus start disabled, and updateSelection turns them on. buildApplyFilterMenu
    // reads restrictMenu and snippetMenu, so this method must run before initButtons builds the
    // popup.
    restrictMenu = new RestrictMenuItem(this);
    restrictMenu.setEnabled(false);
    snippetMenu = new SnippetMenuItem(this);
    snippetMenu.setEnabled(false);
    traversalAction = new TraversalAction(this);
    filterAction = new FilterAction(this);
  }

  @Override
  protected void initButtons() {
    super.initButtons();
    applyFilterButton =
        new PopupButton(
            FrontendMessages.getMessage("apply.filter.menu"),
            PopupButton.DEFAULT_STYLE,
            buildApplyFilterMenu());
    applyFilterButton.setName(APPLY_FILTER_BUTTON_NAME);
    ButtonLayoutUtils.applyMacStyle((AbstractButton) applyFilterButton);
    // Places the button text to the left of its icon.
    applyFilterButton.setHorizontalTextPosition(SwingConstants.LEFT);
  }

  private JPopupMenu buildApplyFilterMenu() {
    JPopupMenu menu = new ThemedPopupMenu();
    // Each entry is a menu item obtained from its action, then relabelled and stripped of its icon
    // for this popup only.
    JMenuItem menuItem = restrictMenu.createMenuItem();
    menuItem.setText(FrontendMessages.getMessage("by.restricting.value.menu"));
    menuItem.setIcon(null);
    menu.add(menuItem);
    menuItem = snippetMenu.createMenuItem();
    menuItem.setText(FrontendMessages.getMessage("with.code.snippet.menu"));
    menuItem.setIcon(null);
    menu.add(menuItem);
    return menu;
  }

  @Override
  protected ColumnModel createColumnModel() {
    return new OutgoingColumnModel(this);
  }

  @Override
  public void addButtons(Box box) {
    // The filter button is added before the base buttons, so it comes first in the box.
    box.add(applyFilterButton);
    super.addButtons(box);
  }

  @Override
  public void setControlsEnabled(boolean enabled) {
    super.setControlsEnabled(enabled);
    // The filter button follows the same enabled state as the base controls.
    applyFilterButton.setEnabled(enabled);
  }

  @Override
  protected void expandNode(HeapNode n, int count, int totalCount) {
    // Records the option in effect while this node's children are built, so handleUpdate can later
    // spot a change.
    lastFilterState = getViewOptions().isShowAllFields();
    // Field and element rows are added first, then the base expansion adds its children.
    populateChildren(n);
    super.expandNode(n, count, totalCount);
  }

  @Override
  protected void populateNode(HeapNode n) {
    super.populateNode(n);
    // Instances use the item's own reference source, and classes use the static field source. Any
    // other item type, and a null item, add nothing here.
    if (getViewOptions().isShowAllFields()) {
      HeapItem item = n.getHeapItem();
      if (item != null) {
        if (item.getType() == ItemType.INSTANCE) {
          addReferenceNodes(
              item, item.getClassInfo().getInstanceFields(), item.getReferenceSource());
        } else if (item.getType() == ItemType.CLASS) {
          addReferenceNodes(
              item, item.getClassInfo().getStaticFields(), HeapObjectSource.STATIC_FIELD);
        }
      }
    }
  }

  private void addReferenceNodes(
      HeapItem item, ArrayList<FieldDescriptor> descendingFields, HeapObjectSource source) {
    // A null field list adds nothing. The index i is the field's position in the full list,
    // non-reference fields included. For example, fields [int a, Object b] give one FieldReference
    // with index 1.
    if (descendingFields != null) {
      for (int i = 0; i < descendingFields.size(); i++) {
        if (descendingFields.get(i).isReference()) {
          insertReference(new FieldReference(item, source, i), null);
        }
      }
    }
  }

  private void populateChildren(HeapNode n) {
    HeapItem item = n.getHeapItem();
    if (item != null) {
      ItemType type = item.getType();
      if (type == ItemType.INSTANCE) {
        ArrayList descendingFields = item.getClassInfo().getInstanceFields();
        if (descendingFields != null) {
          // Values come from the snapshot object that has the same id, not from the node's item.
          // If no such object is found, no field rows are added.
          HeapItem strippedInstance = findObject(item);
          if (strippedInstance != null) {
            ArrayList values = strippedInstance.getValues();
            // values must line up with descendingFields, so that values.get(i) is the value of
            // field i. Only non-reference fields become FieldNodes; reference fields are left to
            // the reference rows.
            for (int i = 0; i < descendingFields.size(); i++) {
              FieldDescriptor fd = (FieldDescriptor) descendingFields.get(i);
              if (!fd.isReference()) {
                n.addChild(new FieldNode(fd, i, values.get(i), strippedInstance, HeapObjectSource.INSTANCE_FIELD));
              }
            }
          }
        }
      } else if (type == ItemType.CLASS) {
        ArrayList staticFields = item.getClassInfo().getStaticFields();
        if (staticFields != null) {
          HeapItem classObject = findObject(item);
          if (classObject != null) {
            ArrayList values = classObject.getValues();
            for (int i = 0; i < staticFields.size(); i++) {
              FieldDescriptor fd = (FieldDescriptor) staticFields.get(i);
              if (!fd.isReference()) {
                n.addChild(new FieldNode(fd, i, values.get(i), classObject, HeapObjectSource.STATIC_FIELD));
              }
            }
          }
        }
      } else if (type.isPrimitiveArray()) {
        HeapItem arrayObject = findObject(item);
        if (arrayObject != null) {
          ArrayList values = arrayObject.getValues();
          // Non-string values collect into chunks of ELEMENTS_PER_CHUNK (16). A String flushes the
          // partial chunk first and then becomes its own TextNode. For example, 20 values followed
          // by a string give a chunk of 16, a chunk of 4, then a text row.
          if (type.isChunked()) {
            // values are grouped into chunks, string entries become separate text nodes
            List<Object> currentChunk = new ArrayList<Object>();
            int chunkIndex = 0;
            for (Iterator iterator = values.iterator(); iterator.hasNext(); ) {
              Object value = iterator.next();
              if (value instanceof String) {
                addPrimitiveChunk(n, currentChunk, chunkIndex);
                // chunkIndex advances only when a partial chunk was actually written, so two
                // strings in a row do not skip a chunk number.
                if (!currentChunk.isEmpty()) {
                  chunkIndex++;
                  currentChunk.clear();
                }
                n.addChild(new TextNode((String)value));
              } else {
                currentChunk.add(value);
                if (currentChunk.size() == PrimitiveChunkNode.ELEMENTS_PER_CHUNK) {
                  // toArray yields an Object[], which selects the constructor that multiplies by
                  // 16. The row therefore shows an element index: chunk 1 starts at 16.
                  n.addChild(new PrimitiveChunkNode(chunkIndex++, currentChunk.toArray()));
                  // toArray already returned a separate array, so clearing the list does not empty
                  // the node's values.
                  currentChunk.clear();
                }
              }
            }
            // Flushes the trailing partial chunk, for example the last 4 of 20 values.
            addPrimitiveChunk(n, currentChunk, chunkIndex);
          } else {
            // Unchunked types get one row per element. Index i goes to the single-value
            // constructor unscaled.
            for (int i = 0; i < values.size(); i++) {
              Object value = values.get(i);
              if (value instanceof String) {
                n.addChild(new TextNode((String)value));
              } else {
                n.addChild(new PrimitiveChunkNode(i, value));
              }
            }
          }
        }
      }
    }
  }

  /**
   * An empty chunk adds no row, so flushing at a string or at the end never produces empty rows.
   */
  private void addPrimitiveChunk(HeapNode node, List<Object> currentChunk, int chunkIndex) {
    if (!currentChunk.isEmpty()) {
      node.addChild(new PrimitiveChunkNode(chunkIndex, currentChunk.toArray()));
    }
  }

  /**
   * The object is looked up by id in the snapshot of the owning window, which must be a MainWindow
   * for the cast to succeed.
   */
  private HeapItem findObject(HeapItem heapItem) {
    return ((MainWindow) getHeapWalkerView().getOwnerWindow())
        .getSnapshot()
        .getObject(heapItem.getId());
  }

  @Override
  protected void updateSelection(
      List<HeapSelection> selections, boolean history, TreePath[] treePaths) {
    super.updateSelection(selections, history, treePaths);
    // Menus and actions are adjusted only for exactly one selection. With zero or several
    // selections, both filter menus are disabled and this method leaves the other actions
    // unchanged.
    if (selections.size() == 1) {
      HeapSelection sel = selections.get(0);
      // A selected class enables restrict but disables snippet and the primary and secondary
      // actions. An object or reference selected without a class enables both menus.
      boolean isClassObject = sel.getSelectedClass() != null;
      boolean objectSelected = sel.getSelectedObject() != null || sel.getSelectedReference() != null;
      restrictMenu.setEnabled(isClassObject || objectSelected);
      snippetMenu.setEnabled(!isClassObject && objectSelected);
      traversalAction.update(sel);
      filterAction.update(sel);
      getPrimaryAction().setEnabled(!isClassObject);
      getSecondaryAction().setEnabled(!isClassObject);
    } else {
      restrictMenu.setEnabled(false);
      snippetMenu.setEnabled(false);
    }
  }

  /**
   * Selects row 0, then fires the data model's open action with this view as the event source.
   */
  public void selectRootAndOpen() {
    getTree().setSelectionRow(0);
    getDataModel().getOpenAction().actionPerformed(new ActionEvent(this, 0, null));
  }

  @Override
  protected ReferenceChildrenBase createRowModel() {
    return createOutgoingModel();
  }

  @Override
  protected ReferencesView createNodeProvider() {
    return createOutgoingModel();
  }
}

/*
 * Abstract tree-table panel that lists heap objects; subclasses supply the settings, node factory,
 * comparator, reference actions and the expansion logic. onInit creates the toString and graph
 * actions, createCards builds the reference actions, tree, scroll pane and comparator, layoutPanel
 * puts the scroll pane in the content panel, and onLayoutDone attaches the expand, selection and
 * mouse listeners. Each selection change runs updateSelection, which turns the selected nodes into
 * ReferenceQuery objects for the actions. toString values are fetched in one request and applied
 * through ToStringCallback and ToStringUpdate on the event thread.
 */
package com.zendeno.frontend.tree.objects;

import com.welneria.framework.gui.ToolTipFreePopupMenu;
import com.welneria.framework.gui.hyperlink.HyperlinkContainer;
import com.welneria.framework.gui.quicksearch.HighlightTableCellRenderer;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.treetable.AbstractTreeTable;
import com.welneria.framework.gui.treetable.TreeTableRowRenderer;
import com.zendeno.core.comm.c.request.SingleEntryListMessage;
import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.core.comm.command.ReferenceType;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.HeapItemType;
import com.zendeno.core.model.ReferenceKind;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.export.DetailPanel;
import com.zendeno.frontend.export.ViewFilterPanel;
import com.welneria.framework.gui.treemap.TreeMapComponent;
import com.zendeno.frontend.views.common.ItemValues;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heapwalker.biggest.CutoffNode;
import com.zendeno.frontend.heapwalker.references.AbstractReferenceView;
import com.zendeno.frontend.heapwalker.references.ObjectHolder;
import com.zendeno.frontend.heapwalker.references.ReferenceQuery;
import com.zendeno.frontend.heapwalker.references.TreeSelectionHelper;
import com.zendeno.frontend.heapwalker.references3.FieldNode;
import com.zendeno.frontend.heapwalker.references3.ReferenceBase;
import com.zendeno.frontend.heapwalker.references3.ReferenceNode;
import com.zendeno.frontend.selection.view.AbstractSelectionPanel;
import com.zendeno.frontend.tree.AbstractSortableTreeTable;
import com.zendeno.frontend.tree.SortMenuBuilder;
import com.zendeno.frontend.tree.SortableTreeTable;
import com.zendeno.frontend.tree.view.TreeViewMode;
import com.zendeno.frontend.tree.view.TreeViewPanel;
import com.zendeno.frontend.heapwalker.actions2.ShowInGraphAction;
import com.zendeno.frontend.heapwalker.actions2.ShowToStringAction;
import com.zendeno.session.ItemEvent;
import com.zendeno.session.view.ThroughputView;
import com.zendeno.settings.HelpTopic;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public abstract class ObjectTreePanel extends AbstractSortableTreeTable
   implements ObjectHolder
{
   /**
    * Created in createCards and null before then; getTree and getTree2 both return this same
    * instance.
    */
   private SortableTreeTable tree;
   private JScrollPane scrollPane;
   private AbstractSelectionPanel owner;
   private AbstractReferenceView actions;
   private ShowToStringAction toggleAction;
   private ShowInGraphAction selectionAction;
   private JButton actionButton;
   /**
    * Orders only the root's direct children; while it is null, setModel2 and refreshTable skip
    * sorting.
    */
   private Comparator comparator;
   public static final int DEFAULT_ROWS = 25;

   public ObjectTreePanel(AbstractSelectionPanel owner)
   {
      // The owner field is assigned only after the superclass constructor returns, so it is still
      // null while that constructor runs.
      super(owner.getView().getHeapWalker().getParentContainer());

      this.owner = owner;
   }

   public abstract ThroughputView getSettings();

   protected abstract ReferenceType getRowProvider();

   protected abstract AbstractObjectRoot createNodeFactory();

   protected abstract NodeComparator createComparator();

   protected abstract AbstractReferenceView createActions();

   protected abstract boolean expandNode(ReferenceBase parent, boolean execute,
      TreeExpansionEvent evt)
   throws ExpandVetoException;

   public AbstractSelectionPanel getOwner()
   {
      return owner;
   }

   public ShowToStringAction getToggleAction()
   {
      return toggleAction;
   }

   protected SortableTreeTable getTree2()
   {
      return tree;
   }

   /**
    * Collapses the object tree back to its top-level nodes.
    */
   public void collapseAll()
   {
      getTree2().collapseAll();
   }

   protected boolean supportsEntireTree()
   {
      return false;
   }

   /**
    * Object trees have no view filters and no tree map, so an export ignores the view filter option
    * and the view always shows the plain tree.
    */
   protected ViewFilterPanel getViewFilters()
   {
      return null;
   }

   public TreeMapComponent getTreeMap()
   {
      return null;
   }

   public HeapClassData getObject()
   {
      // getSelectionPath gives only the first selected path, so with several rows selected the
      // other rows are ignored.
      TreePath item = getTree().getSelectionPath();
      if(item != null)
      {
         DefaultMutableTreeNode node = (DefaultMutableTreeNode)item.getLastPathComponent();
         if(node instanceof ReferenceBase)
         {
            // Returns the class data of the node's object, not the object itself; a selected node
            // that is not a ReferenceBase yields null.
            return ((ReferenceBase)node).getParentRef();
         }
      }

      return null;
   }

   public void onItemAdded(ItemEvent e)
   {
      super.onItemAdded(e);
      // Reapplies the settings, repaints every node and updates the toggle so that the new item is
      // reflected in the tree.
      applySettings();
      refreshNodes();
      actions.updateToggle();
   }

   public AbstractReferenceView getReferenceActions()
   {
      return actions;
   }

   protected ItemValues getItemValues()
   {
      return null;
   }

   public void reload()
   {
      applySettings();
      // Unlike onItemAdded, this resets the toggle instead of updating it, and it does not repaint
      // the nodes.
      actions.resetToggle();
   }

   protected void applySettings()
   {
      getTree2().applyData(getSettings().getUnit());
   }

   public void refreshNodes()
   {
      DefaultTreeModel model = (DefaultTreeModel)tree.getModel();
      // Depth-first enumeration visits every node, children before their parents and the root
      // last.
      Enumeration e = ((DefaultMutableTreeNode)model.getRoot()).depthFirstEnumeration();
      while(e.hasMoreElements())
      {
         Object object = e.nextElement();
         DefaultMutableTreeNode node = (DefaultMutableTreeNode)object;
         if(node instanceof HyperlinkContainer)
         {
            ((HyperlinkContainer)node).resetState();
         }
         // Each node is marked changed, not just the hyperlink containers, so every row is
         // rendered again.
         model.nodeChanged(node);
      }
   }

   protected void configureMenu(MenuBuilder builder)
   {
      // Normal-priority entries go in this order: selected objects, instances and output file,
      // then a separator, the toString toggle action and its menu item, and another separator.
      builder.addAction(actions.getSelectedObjectsAction(), MenuBuilder.PRIORITY_NORMAL);
      builder.addAction(actions.getInstancesAction(), MenuBuilder.PRIORITY_NORMAL);
      builder.addAction(chooseOutputFile(), MenuBuilder.PRIORITY_NORMAL);

      builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
      builder.addAction(toggleAction, MenuBuilder.PRIORITY_NORMAL);
      builder.addItem(actions.createToggleMenuItem(), MenuBuilder.PRIORITY_NORMAL);
      builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);

      super.configureMenu(builder);

      // The graph action and its separator are added at high priority, after the superclass's own
      // entries.
      builder.addAction(getSelectionAction(), MenuBuilder.PRIORITY_HIGH);
      builder.addSeparator(MenuBuilder.PRIORITY_HIGH);
   }

   protected boolean hasPrimaryMenu()
   {
      return false;
   }

   protected boolean usesNodeOptions()
   {
      return false;
   }

   public void setActionsEnabled(boolean b)
   {
      super.setActionsEnabled(b);
      // The content panel is re-enabled whatever the value of b, even after the superclass has
      // applied b.
      getContentPanel().setEnabled(true);
   }

   public ShowInGraphAction getSelectionAction()
   {
      return selectionAction;
   }

   public JButton getActionButton()
   {
      return actionButton;
   }

   protected void onInit()
   {
      super.onInit();

      // Both actions must exist before createCards, which wraps selectionAction in actionButton.
      toggleAction = new ShowToStringAction(this);
      selectionAction = new ShowInGraphAction(this);
   }

   protected void createCards()
   {
      // The reference actions are created before the superclass builds its cards; configureMenu,
      // createPopupMenu and clearSelection dereference them without a null check.
      actions = createActions();

      super.createCards();
      tree = new SortableTreeTable(this, createNodeFactory());
      // Binds the output-file action to this tree.
      chooseOutputFile().setTree(tree);
      scrollPane = new JScrollPane(tree);
      comparator = createComparator();

      actionButton = new JButton(selectionAction);
   }

   protected void layoutPanel()
   {
      super.layoutPanel();

      // Content panel:

      JPanel panel = getContentPanel();
      panel.setLayout(new BorderLayout());
      panel.add(scrollPane, BorderLayout.CENTER);
   }

   protected void onLayoutDone()
   {
      super.onLayoutDone();

      // The listeners are attached only after layout, once the tree created in createCards exists.
      tree.addTreeWillExpandListener(new ExpandListener(this));
      tree.addTreeSelectionListener(new SelectionListener(this));

      tree.addMouseListener(new ClickListener(this));
   }

   protected boolean isGroupingEnabled()
   {
      return ((FrontendFrame)getSession()).getSessionControl().isGroupingEnabled();
   }

   public HeapWalkerView getHeapWalkerView()
   {
      return owner.getView().getHeapWalker();
   }

   void showPopup(MouseEvent evt)
   {
      // Non-trigger events return here, so the three forwarded mouse events open the menu only on
      // whichever event the platform treats as the popup trigger.
      if(!evt.isPopupTrigger()) return;

      int x = evt.getX();
      int y = evt.getY();

      int row = tree.getClosestRowForLocation(x, y);
      // A row of -1 means the tree has no rows; an event coming from the viewport is a click on
      // empty space beside the tree.
      if(row == -1 || evt.getSource() instanceof JViewport)
      {
         tree.clearSelection();
      }
      else
      {
         Rectangle rect = tree.getRowBounds(row);
         // The closest row may lie above or below the point, so the click counts as a hit only
         // inside that row's bounds; otherwise the selection is cleared.
         if(rect.contains(x, y))
         {
            // An already selected row keeps the whole multi-selection, so the menu acts on all
            // selected rows.
            if(!tree.isRowSelected(row))
            {
               tree.setSelectionRow(row);
            }
         }
         else
         {
            tree.clearSelection();
         }
      }

      getPopupMenu().show(tree, x, y);
   }

   public void updateSelection()
   {
      boolean enabled = ((FrontendFrame)getSession()).getSessionControl().isGroupingEnabled();
      // Without grouping, the actions and the detail panel keep their previous state.
      if(!enabled) return;

      TreePath[] paths = getTree2().getSelectionPaths();

      List queries = new ArrayList();
      boolean flagged = false;

      if(paths != null)
      {
         for(TreePath path : paths)
         {
            Object component = path.getLastPathComponent();

            if(component instanceof ReferenceNode)
            {
               ReferenceNode referenceNode = (ReferenceNode)component;

               // flagged becomes true as soon as any selected ReferenceNode is marked; other node
               // types leave it unchanged.
               flagged = flagged || referenceNode.isMarked();

               HeapItemDump item = referenceNode.getObject();
               // A countable reference of a known kind is queried without its object, by reference
               // alone. For example, a countable reference of kind UNKNOWN still carries its
               // object.
               if(referenceNode.getReference().isCountable() &&
                  referenceNode.getReference().getType() != ReferenceKind.UNKNOWN)
               {
                  item = null;
               }
               queries.add(
                  new ReferenceQuery(item, referenceNode.getReference()));
            }
            else if(component instanceof ObjectNode)
            {
               queries.add(new ReferenceQuery(((ObjectNode)component).getObject()));
            }
            else if(component instanceof FieldNode)
            {
               FieldNode field = (FieldNode)component;
               queries.add(new ReferenceQuery(field.getOwner(), field.getReference()));
            }
            else if(component instanceof CutoffNode)
            {
               CutoffNode cutoffNode = (CutoffNode)component;
               // A cutoff node stands for its parent's object, with the extra flag set to true.
               queries.add(new ReferenceQuery(((ReferenceBase)cutoffNode.getParent()).getObject(), true));
            }
         }
      }

      // The output-file action is enabled only when something is selected.
      chooseOutputFile().setEnabled(paths != null);

      DetailPanel detailPanel = getSession().getMessageDialog();
      if(detailPanel != null && detailPanel.isShown())
      {
         // The detail panel is refreshed only while it is shown, with a description built from the
         // same selected paths.
         detailPanel.showDetails(getTree2().describeSelection(paths));
      }

      onSelectionChanged(queries, flagged, paths);
   }

   protected void onSelectionChanged(List queries, boolean flagged, TreePath[] paths)
   {
      actions.updateActions(queries);
      // The graph action is enabled only when at least one selected node produced a query; nodes
      // of other types add none.
      selectionAction.setEnabled(queries.size() > 0);
   }

   public void expandNodes(DefaultMutableTreeNode node, int targetRow, int visibleRows)
   {
      expandNodesRecursive(node, targetRow, visibleRows, tree);
   }

   public GroupingType getAggregationLevel()
   {
      return GroupingType.CLASS;
   }

   public void refreshTable()
   {
      if(comparator != null)
      {
         DefaultTreeModel model = (DefaultTreeModel)tree.getModel();
         sortChildren(model);
         // After the top-level nodes are reordered, the change is signalled for the whole
         // structure from the root down.
         model.nodeStructureChanged((TreeNode)model.getRoot());
      }
   }

   private void sortChildren(DefaultTreeModel model)
   {
      DefaultMutableTreeNode root = (DefaultMutableTreeNode)model.getRoot();

      // Only the root's direct children are sorted, and each must be an ObjectNode for this cast;
      // deeper levels keep their order.
      ArrayList children = new ArrayList(root.getChildCount());
      for(int i=0; i<root.getChildCount(); i++)
      {
         children.add((ObjectNode)root.getChildAt(i));
      }

      // Collections.sort is stable, so nodes the comparator treats as equal keep their previous
      // relative order.
      Collections.sort(children, comparator);
      // The children are detached and re-added in sorted order.
      root.removeAllChildren();
      Iterator entries = children.iterator();
      while(entries.hasNext())
      {
         ObjectNode node = (ObjectNode)entries.next();
         root.add(node);
      }
   }

   public TreeTableRowRenderer createRenderer(AbstractTreeTable treeTable,
      TreeCellRenderer wrapped)
   {
      return new ObjectTreeCellRenderer(treeTable, wrapped);
   }

   protected JTree getTree()
   {
      return tree;
   }

   public TreeViewPanel getTreeViewPanel()
   {
      return null;
   }

   public DefaultTableColumnModel createColumnModel(SortableTreeTable table)
   {
      return buildColumnModel(table);
   }

   protected String getHeaderText()
   {
      return "Retained size";
   }

   protected String getSecondaryHeader()
   {
      return "<html>The size of the object and all objects that are exclusively referenced by this object." +
         "<br>If this object were garbage collected, you would save this amount of memory.</html>";
   }

   protected String getTitle3()
   {
      return "Object";
   }

   public void setModel2(DefaultTreeModel model)
   {
      if(comparator != null)
      {
         // The model is sorted before it is installed, so the tree never shows it unsorted.
         sortChildren(model);
      }
      applyModel(model);
      // The selection and its actions are recomputed for the new model before the onModelChanged
      // hook runs.
      updateSelection();
      onModelChanged();
   }

   protected void applyModel(DefaultTreeModel model)
   {
      tree.setModel(model);
   }

   protected SortMenuBuilder createMenuBuilder()
   {
      return new ObjectPopupMenu(this);
   }

   protected String getSortLabel2()
   {
      return "Instances";
   }

   protected HighlightTableCellRenderer createLabelRenderer()
   {
      return new ObjectTableCellRenderer(this);
   }

   public JPopupMenu createPopupMenu()
   {
      ToolTipFreePopupMenu menu = new ToolTipFreePopupMenu();
      actions.populatePopupMenu(menu);
      return menu;
   }

   public void clearSelection()
   {
      // This disables the selection-dependent actions without clearing the tree's own selection.
      actions.dispose();
      chooseOutputFile().setEnabled(false);
      selectionAction.setEnabled(false);
   }

   public void setExpanded(boolean expanded)
   {
      // Subclasses can override resolveEnabled to keep the toggle disabled even when the view is
      // expanded.
      toggleAction.setEnabled(resolveEnabled(expanded));
      if(!expanded) clearSelection();
   }

   protected boolean resolveEnabled(boolean expanded)
   {
      return expanded;
   }

   public void saveState(ModelHolderPanel holder)
   {
      JTree tree = getTree();

      // Stores the view mode, the tree model and the selected paths so that restoreState can bring
      // them back.
      holder.setModel(getViewMode());
      holder.setTreeModel((DefaultTreeModel)tree.getModel());
      holder.setPaths(tree.getSelectionPaths());
   }

   public void restoreState(ModelHolderPanel oldView)
   {
      // The saved tree model is reinstalled only if the saved mode was TREE; the paths are
      // revealed in every case.
      if(oldView.getModel() == TreeViewMode.TREE)
      {
         setModel2(oldView.getTreeModel());
      }
      // After the paths are revealed, RefreshRunnable reruns updateSelection so the actions match
      // the restored selection.
      oldView.revealPaths(getTree(), new RefreshRunnable(this));
   }

   public void onModelChanged()
   {
   }

   public List getRowData()
   {
      // Builds the export rows from the current selection, using the subclass's reference type.
      return TreeSelectionHelper.fromSelection(tree, getRowProvider());
   }

   protected void addHtmlItems(List rows)
   {
      // The owner's summary rows go before the superclass's rows.
      getOwner().addSummaryRows(rows);
      super.addHtmlItems(rows);
   }

   protected synchronized boolean writeContent(PrintWriter pw, File outputFile)
   {
      super.writeContent(pw, outputFile);
      getOwner().writeSelectionSteps(pw, outputFile);
      // Returns true whatever the superclass's writeContent does, once the owner's selection steps
      // have been written.
      return true;
   }

   public void requestToStringValues()
   {
      // Without a live session nothing is requested.
      if(!getHeapWalkerView().checkLiveSession()) return;

      SingleEntryListMessage request = new SingleEntryListMessage();
      // Maps each object id to the tree node that shows it, so the reply can be routed back; if
      // one object appears in several nodes, the last node visited is kept.
      Map nodeMap = new HashMap();

      Enumeration e =
         ((DefaultMutableTreeNode)tree.getModel().getRoot()).depthFirstEnumeration();
      while(e.hasMoreElements())
      {
         DefaultMutableTreeNode node = (DefaultMutableTreeNode)e.nextElement();
         if(node instanceof ReferenceBase)
         {
            ReferenceBase nr = (ReferenceBase)node;
            HeapItemDump item = getObject(nr);
            if(item != null && item.getDisplayString() == null)
            {
               // request only objects that have no display string yet
               long id = item.getId();
               nodeMap.put(id, nr);
               boolean isClass = item.getKind() == HeapItemType.CONCRETE_CLASS;
               // For a concrete class, the second value is its class id and the flag is true; any
               // other object sends its own id twice with the flag false.
               request.addSingleEntry(id, isClass ? item.getClassInfo().getClassId() : id, isClass);
            }
         }
      }

      // When every node already has a display string, nothing is sent and no wait is started.
      if(nodeMap.size() > 0)
      {
         // The wait begun here is ended by ToStringCallback.resetState when the response arrives.
         getOwner().startWait();
         ((FrontendFrame)getSession()).getSessionControl().sendRequest(
            request, new ToStringCallback(this, nodeMap));
      }
   }

   protected HeapItemDump getObject(ReferenceBase refNode)
   {
      return refNode.getObject();
   }

   /**
    * Static, so the information message is shown once for all panels together, not once per panel.
    */
   private static boolean toStringWarningShown;

   void applyToStringValues(Map nodeMap, Map rawValues)
   {
      DefaultTreeModel model = (DefaultTreeModel)tree.getModel();

      Iterator i = rawValues.entrySet().iterator();
      while(i.hasNext())
      {
         Map.Entry entry = (Map.Entry)i.next();
         // Each returned id is looked up as a Long, matching the autoboxed keys put into nodeMap.
         ReferenceBase refNode = (ReferenceBase)nodeMap.get((Long)entry.getKey());
         // The string is stored as the object's new name in the current data cache, and the node
         // is then repainted.
         getHeapWalkerView().getCurrentDataCache().renameObject(getObject(refNode), (String)entry.getValue());
         model.nodeChanged(refNode);
      }

      // The message follows the first successful apply, after the names have already been updated.
      if(!toStringWarningShown)
      {
         FrontendUtil.showMessage(this,
                                  "<html>Calculating toString values can be an expensive or invasive operation and is <b>never done automatically</b>." +
                                  "<br><br>When you open or add further references, you have to invoke this action again in order to see the <br>" +
                                  "toString values of the newly displayed objects.",
                                  JOptionPane.INFORMATION_MESSAGE,
                                  HelpTopic.TO_STRING_MESSAGE);
         toStringWarningShown = true;
      }
   }

   public void openSelectedObjects()
   {
      List objects = new ArrayList();

      TreePath[] paths = getTree2().getSelectionPaths();
      // Only ReferenceBase nodes contribute their objects; other selected nodes are skipped.
      for(TreePath path : paths)
      {
         Object component = path.getLastPathComponent();
         if(component instanceof ReferenceBase)
         {
            objects.add(((ReferenceBase)component).getObject());
         }
      }

      getOwner().getView().getGraphView().getGraph().showNodes(objects);
      // After the objects are placed in the graph, the graph action is fired with a synthetic
      // event whose id is 0 and whose command is null.
      getOwner().getView().getGraphAction().actionPerformed(new ActionEvent(this, 0, null));
   }

   public void reloadTree()
   {
      ((DefaultTreeModel)tree.getModel()).reload();
   }

   protected boolean isSupportedNode(DefaultMutableTreeNode node)
   {
      // Only top-level object nodes count as supported; reference and field nodes do not.
      return (node instanceof ObjectNode);
   }
}

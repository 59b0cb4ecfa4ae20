/*
 * Shows the biggest objects of a heap snapshot both as a tree and as a tree map, switching between
 * the two by display mode. Expanding a node that still holds an overflow child clears its children
 * and asks the controller, blocking, for that object's biggest retained objects. In TREE mode it
 * also requests the references leading to them; it then adds one child per object plus an optional
 * cutoff summary node. The tree map expands its model up to 25 levels deep, under a progress
 * dialog when data must be loaded, before installing it on the map's JTree. A tree-map selection
 * can be carried over to the tree as a saved path, resolved after the next model update.
 */
package com.zendeno.frontend.heapwalker.biggestobjects;

import com.app.ui.ProgressDialog2;
import com.toolkit.swing.base.treemap.TreeNodeBase;
import com.zendeno.config.display.DisplaySettings;
import com.zendeno.chart.options.MemoryUnit;
import com.zendeno.core.comm.message.Direction;
import com.zendeno.core.comm.response.ObjectsResponse;
import com.zendeno.core.model.ContextualPath;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.ReferenceKind;
import com.zendeno.frontend.common.ui.SizeFormatter;
import com.zendeno.frontend.cardviews.ColumnType;
import com.zendeno.frontend.E.A.treeview.ProfileTree;
import com.zendeno.frontend.common.ui.views.DisplayMode;
import com.zendeno.frontend.common.ui.views.ProfileTreeView;
import com.zendeno.frontend.common.ui.views.ViewCategory;
import com.zendeno.frontend.heap.walker.views.BiggestObjectsSection;
import com.zendeno.frontend.objecttree.view.AbstractObjectNode;
import com.zendeno.frontend.objecttree.view.AbstractObjectTreeView;
import com.zendeno.frontend.objecttree.view.ObjectNodeComparator;
import com.zendeno.frontend.objecttree.view.TreeModelHolder;
import com.zendeno.frontend.references.nodes.ObjectNode;
import com.zendeno.frontend.references.nodes.PlaceholderNode;
import com.zendeno.frontend.references.nodes.ReferenceNode;
import com.zendeno.frontend.references.nodes.ReferenceNode2;
import com.zendeno.frontend.references.nodes.StringValueNode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public class BiggestObjectsView extends AbstractObjectTreeView
{
   private static final String TREE_MAP_KEY = "treeMap";

   /**
    * Last reply stored by the controller; getObjectIds and addSummaryNode read it right after
    * requestAndWait returns.
    */
   private ObjectsResponse response;
   /**
    * Node being expanded; new object nodes and the cutoff node are attached under it.
    */
   private DefaultMutableTreeNode expandingNode;
   /**
    * References delivered by the controller, keyed by target object; cleared at the start of each
    * expansion and consumed one entry per built node.
    */
   private Map<HeapItemDump, ContextualPath> referenceByObject = new HashMap<HeapItemDump, ContextualPath>();
   private ProfileTreeView treeMapPanel;
   /**
    * Volatile because it is written by calculateTreeMap and read by expandRecursively, which may
    * run inside the progress dialog's task.
    */
   private volatile boolean aborted;
   /**
    * Tree-map selection saved by saveSelectionForSwitch and applied once by afterModelUpdate.
    */
   private TreePath savedPath;

   public BiggestObjectsView(BiggestObjectsSection owner)
   {
      super(owner);

      setTitle("Heap walker - Biggest objects");
   }

   @Override
   protected BiggestObjectsTreeModel createNodeFactory()
   {
      return new BiggestObjectsTreeModel(this, false);
   }

   @Override
   protected ObjectNodeComparator createComparator()
   {
      return new ObjectNodeComparator(this);
   }

   @Override
   protected BiggestObjectsController createController()
   {
      return new BiggestObjectsController(this);
   }

   @Override
   public BiggestObjectsSection getOwner()
   {
      return (BiggestObjectsSection) super.getOwner();
   }

   @Override
   public BiggestObjectsController getController()
   {
      return (BiggestObjectsController) super.getController();
   }

   @Override
   public void onActivate()
   {
      getOwner().setAutoRefresh(true);
   }

   /**
    * Collects the ids of the objects in the last response; the set drops duplicates, and an empty
    * response gives an empty set, so no reference request is sent.
    */
   private Set<Long> getObjectIds()
   {
      List<HeapItemDump> nodes = response.getObjects();
      Set<Long> result = new HashSet<Long>(nodes.size());
      for (HeapItemDump node : nodes)
         result.add(node.getObjectId());
      return result;
   }

   @Override
   public TreeCellRenderer createTreeCellRenderer()
   {
      return new BiggestObjectsCellRenderer(getSettings(), getController());
   }

   @Override
   protected ViewCategory getViewMode()
   {
      return getOwner().getViewCategory();
   }

   @Override
   protected String getTitle()
   {
      return "Biggest Objects";
   }

   @Override
   protected int getPreferredWidth()
   {
      return 250;
   }

   @Override
   protected int getPreferredHeight()
   {
      return 250;
   }

   @Override
   public DisplaySettings getSnapshot()
   {
      return getContext().getProject().getDisplaySettings();
   }

   @Override
   protected Direction getQuery()
   {
      return Direction.OUTGOING;
   }

   @Override
   protected boolean expandNode(ReferenceNode2 node, boolean hasExpandedOnce, TreeExpansionEvent event)
   throws ExpandVetoException
   {
      // Only nodes that still carry an overflow child are loaded; for any other node nothing
      // changes and false is returned.
      boolean expanded = node.hasOverflowChild();
      if (expanded)
      {
         // Removes the overflow child so the fetched objects replace it rather than sitting beside
         // it.
         node.removeAllChildren();

         HeapItemDump item = node.getHeapObject();
         if (item != null)
         {
            try
            {
               // The waiting indicator appears only when hasExpandedOnce is true; the internal
               // callers in this class pass false.
               if (hasExpandedOnce)
                  startWaiting();
               expandingNode = node;
               // Clearing before the request keeps references from an earlier expansion out of
               // this one.
               referenceByObject.clear();
               loadObjectDetails(item);
            }
            finally
            {
               // Runs even if loading throws, so a started wait indicator is always stopped.
               if (hasExpandedOnce)
                  stopWaiting();
            }
         }
      }
      return expanded;
   }

   public void putReference(ContextualPath ref, HeapItemDump node)
   {
      // Called by the controller for each resolved reference; a later reference to the same object
      // replaces the earlier one.
      referenceByObject.put(node, ref);
   }

   public void setResponse(ObjectsResponse response)
   {
      this.response = response;
   }

   /**
    * Adds the response's objects, then, if the response cut off smaller objects, one CutoffNode
    * carrying their count, total and maximum retained size. For example, a cutoff count of 3
    * starts the label with "Another {3:bold} instances".
    */
   private void addSummaryNode()
   {
      DefaultMutableTreeNode root = addObjectNodes(response.getObjects());

      if (response.getCutoffCount() > 0)
      {
         StringBuilder cutoffSummary = new StringBuilder();
         cutoffSummary.append("Another {");
         cutoffSummary.append(response.getCutoffCount());
         cutoffSummary.append(":bold} instances with a total retained size of {");
         // Sizes in the cutoff label always use the AUTOMATIC unit, whatever the display settings
         // say.
         SizeFormatter.appendSize(cutoffSummary, response.getCutoffTotalSize(), ColumnType.SIZE, MemoryUnit.AUTOMATIC);
         cutoffSummary.append(":bold} and a maximum single retained size of {");
         SizeFormatter.appendSize(cutoffSummary, response.getCutoffMaxSize(), ColumnType.SIZE, MemoryUnit.AUTOMATIC);
         cutoffSummary.append(":bold}");
         root.add(new CutoffNode(cutoffSummary.toString(), response.getCutoffCount(), response.getCutoffTotalSize(),
               response.getCutoffMaxSize()));
      }
   }

   private DefaultMutableTreeNode addObjectNodes(List<HeapItemDump> objects)
   {
      // Objects always go under expandingNode, so expandNode must set it before loading.
      final DefaultMutableTreeNode result = expandingNode;

      for (HeapItemDump node : objects)
         addObjectNode(result, node);

      return result;
   }

   private void addObjectNode(DefaultMutableTreeNode parent, HeapItemDump node)
   {
      // The reference is removed rather than read so that each one is used at most once; an object
      // without one gets an UNKNOWN reference with a null target and 0.
      ContextualPath ref = referenceByObject.remove(node);
      if (ref == null)
         ref = new ContextualPath(null, ReferenceKind.UNKNOWN, 0);

      // TREE mode builds sorted, expandable reference nodes; the other modes append
      // ObjectTreeNodes in response order.
      if (getDisplayMode() == DisplayMode.TREE)
         insertSortedNode(ref, node, parent);
      else
         addLeafNode(node, parent);
   }

   private void insertSortedNode(ContextualPath ref, HeapItemDump node, DefaultMutableTreeNode parent)
   {
      ReferenceNode newNode = new ObjectNode(node, ref, getOwner());
      // Marked expandable so the object's own biggest children can be loaded later through
      // expandNode.
      newNode.setExpandable(true);

      clearPlaceholder(parent);
      int childCount = parent.getChildCount();
      int i = 0;
      // Linear scan for the first child that sorts after the new node; with children A, C and new
      // node B, the loop stops at i=1 and B lands between them. A node that compares equal goes
      // after existing equal children.
      for (i = 0; i < childCount; i++)
      {
         ReferenceNode child = (ReferenceNode) parent.getChildAt(i);
         if (newNode.compareTo(child) < 0)
            break;
      }

      parent.insert(newNode, i);
   }

   private void addLeafNode(HeapItemDump node, DefaultMutableTreeNode parent)
   {
      clearPlaceholder(parent);
      // The cast requires the parent to be an ObjectTreeNode, and the new child shares its model.
      parent.add(new ObjectTreeNode(node, ((ObjectTreeNode) parent).getModel2()));
   }

   private void clearPlaceholder(DefaultMutableTreeNode parent)
   {
      // Only a single PlaceholderNode child is cleared; any other set of children is kept.
      boolean hasPlaceholder = parent.getChildCount() == 1 && parent.getChildAt(0) instanceof PlaceholderNode;
      if (hasPlaceholder)
         parent.removeAllChildren();
   }

   @Override
   public void refresh()
   {
      super.refresh();

      // Rebuilds the tree-map model after the inherited refresh so the map does not keep nodes
      // from the previous data.
      treeMapPanel.getJTree().setModel(new BiggestObjectsTreeModel(this, true));
      treeMapPanel.setRoot((TreeNodeBase) treeMapPanel.getJTree().getModel().getRoot());
      treeMapPanel.updateLayout();
   }

   @Override
   protected void createComponents()
   {
      super.createComponents();

      treeMapPanel = new BiggestObjectsTreeMapView(this, new BiggestObjectsTreeModel(this, true));
   }

   @Override
   protected void layoutComponents()
   {
      super.layoutComponents();

      JPanel wrapper = new JPanel(new BorderLayout());
      wrapper.setBackground(Color.WHITE);
      wrapper.add(treeMapPanel, BorderLayout.CENTER);
      // The percentage panel sits below the map and follows the map's layout container.
      wrapper.add(new TotalPercentagePanel(getTreePanel().getLayoutContainer()), BorderLayout.SOUTH);

      addTab(wrapInPanel(wrapper), TREE_MAP_KEY);
   }

   @Override
   protected void addListeners()
   {
      super.addListeners();

      treeMapPanel.getJTree().addTreeSelectionListener(new TreeSelectionListener()
      {
         @Override
         public void valueChanged(TreeSelectionEvent e)
         {
            // Selection changes on the map go through the same handler as the tree, which also
            // refreshes the map.
            onSelectionChanged();
         }
      });
   }

   @Override
   public void onSelectionChanged()
   {
      super.onSelectionChanged();

      treeMapPanel.refreshTreeMap();
   }

   @Override
   public void updateView()
   {
      super.updateView();

      getOwner().updateStatusBar();

      // Shows the tree-map card in TREE_MAP mode and the card keyed "enabled" otherwise.
      setCardKey(getDisplayMode() == DisplayMode.TREE_MAP ? TREE_MAP_KEY : "enabled");

      getNavigateAction().setEnabled(allowNavigation(true));
      refreshNavigation();
   }

   @Override
   protected boolean allowNavigation(boolean selectedNodesOnly)
   {
      // Navigation is allowed only in TREE mode, whatever the argument.
      return getDisplayMode() == DisplayMode.TREE;
   }

   /**
    * Prepares the map for root and installs it on the event thread, loading unexpanded data first
    * if a dry run finds any.
    */
   private void calculateTreeMap(final AbstractObjectNode root)
   {
      if (!isActionEnabled())
         return;

      aborted = false;

      // Posted to the Swing event thread because it swaps the JTree's model and repaints.
      final Runnable update = new Runnable()
      {
         @Override
         public void run()
         {
            treeMapPanel.getJTree().setModel(root.getModel2());
            treeMapPanel.setRoot(root);
            treeMapPanel.repaint();
         }
      };

      // A dry run over up to 25 levels reports whether any node still has an overflow child; only
      // then is the progress dialog shown to load data.
      boolean needToExpand = expandRecursively(root, 25, true);
      if (!needToExpand)
      {
         SwingUtilities.invokeLater(update);
      }
      else
      {
         Runnable expand = new Runnable()
         {
            @Override
            public void run()
            {
               // The real pass loads the overflow nodes, then schedules the model swap.
               expandRecursively(root, 25, false);
               SwingUtilities.invokeLater(update);
            }
         };

         ProgressDialog2 dlg =
            new ProgressDialog2(getSettings().getFrame(), "Please wait", false, "Calculating data for tree map ...",
                  null, true, null, expand);
         dlg.setVisible(true);
         dlg.dispose();

         // Cancellation sets aborted, which expandRecursively checks before each node and each
         // child.
         if (dlg.isCancelled())
            aborted = true;
      }
   }

   /**
    * Depth-first walk down to depth levels below root that either only detects overflow children
    * (dryRun) or loads them through expandNode, returning whether any visited node had one. With
    * depth 25, nodes 25 levels below root are visited, but their children are not.
    */
   private boolean expandRecursively(AbstractObjectNode root, int depth, boolean dryRun)
   {
      if (aborted)
         return false;

      boolean needToExpand = false;
      try
      {
         // Outside a dry run, expandNode returns true exactly when it loaded the node, so the
         // result has the same meaning in both modes.
         needToExpand = dryRun ? root.hasOverflowChild() : expandNode(root, false, null);
      }
      catch (ExpandVetoException e1)
      {
         // A veto is printed and counted as no expansion; the walk continues.
         e1.printStackTrace();
      }

      if (depth > 0)
      {
         // Children are enumerated after expanding, so children loaded just now are visited too.
         if (root.getChildCount() > 0)
         {
            Enumeration children = root.children();
            while (children.hasMoreElements())
            {
               if (aborted)
                  return false;

               Object node = children.nextElement();
               if (node instanceof AbstractObjectNode)
                  needToExpand |= expandRecursively((AbstractObjectNode) node, depth - 1, dryRun);
            }
         }
      }

      return needToExpand;
   }

   @Override
   protected JTree getTree()
   {
      // In TREE_MAP mode the map's JTree stands in for the tree in inherited operations.
      if (getDisplayMode() == DisplayMode.TREE_MAP)
         return treeMapPanel.getJTree();
      else
         return super.getTree();
   }

   @Override
   public ProfileTreeView getTreePanel()
   {
      // Always returns the map panel, whatever the display mode.
      return treeMapPanel;
   }

   @Override
   protected void applyModel(DefaultTreeModel model)
   {
      if (getDisplayMode() == DisplayMode.TREE_MAP)
      {
         // In tree-map mode the inherited model application is skipped. The map is computed for
         // the selected map node, or for the model root if nothing is selected, and only when that
         // node has children.
         AbstractObjectNode root = (AbstractObjectNode) treeMapPanel.getSelectedNode();
         if (root == null)
            root = (AbstractObjectNode) model.getRoot();
         if (root.getChildCount() > 0)
            calculateTreeMap(root);
      }
      else
         super.applyModel(model);
   }

   @Override
   public void saveState(TreeModelHolder holder)
   {
      super.saveState(holder);

      // Keeps the map's zoom and layout mode alongside the inherited state.
      holder.setZoom(treeMapPanel.getZoom());
      holder.setLayoutMode(treeMapPanel.getLayoutMode());
   }

   @Override
   public void restoreState(TreeModelHolder holder)
   {
      // The display mode is set before the inherited restore so that it runs with the restored
      // mode already active.
      getViewMode().setCategory(holder.getDisplayMode());
      super.restoreState(holder);

      holder.setTreeMapView(treeMapPanel);
      // Reapplying the selection refreshes the map in tree-map mode.
      if (holder.getDisplayMode() == DisplayMode.TREE_MAP)
         onSelectionChanged();
   }

   @Override
   public void saveSelectionForSwitch()
   {
      // Requires a selected map node; its path is kept for afterModelUpdate, and the view switches
      // to TREE.
      savedPath = new TreePath(treeMapPanel.getSelectedTreeNode().getPath());
      getViewMode().setCategory(DisplayMode.TREE);
   }

   @Override
   public void afterModelUpdate()
   {
      // The saved path is applied once and cleared even if selecting it throws.
      if (savedPath != null)
      {
         try
         {
            selectPath(savedPath);
         }
         finally
         {
            savedPath = null;
         }
      }
   }

   private void selectPath(final TreePath path)
   {
      if (!isActionEnabled())
         return;

      final ProfileTree tree = getProfileTree();

      // First searches only loaded nodes. If the path reaches an unloaded node, a second search
      // runs under a progress dialog, loading nodes as it goes, and selects its result on the
      // event thread.
      final TreePath uiPath = findPath(path, true);
      if (uiPath != null)
      {
         tree.setSelectionPath(uiPath);
         tree.scrollPathToVisible(uiPath);
      }
      else
      {
         Runnable select = new Runnable()
         {
            @Override
            public void run()
            {
               final TreePath found = findPath(path, false);

               SwingUtilities.invokeLater(new Runnable()
               {
                  @Override
                  public void run()
                  {
                     if (found != null)
                     {
                        tree.setSelectionPath(found);
                        tree.scrollPathToVisible(found);
                     }
                  }
               });
            }
         };

         ProgressDialog2 dlg =
            new ProgressDialog2(getSettings().getFrame(), "Please wait", false, "Calculating data for tree ...", null,
                  true, null, select);
         dlg.setVisible(true);
         dlg.dispose();
      }
   }

   /**
    * Maps a path from another tree onto this tree by matching heap objects level by level from the
    * tree root, skipping the path's own root. A null heap object matches the first StringValueNode
    * child, such as a cutoff node. For example, with [root, A, B], A is matched among the root's
    * children, then B among A's children.
    */
   private TreePath findPath(TreePath path, boolean onlyLoaded)
   {
      Object[] elements = path.getPath();

      // the first element popped is the one directly below the root
      Stack<TreeNodeBase> stack = new Stack<TreeNodeBase>();
      // Pushed in reverse so that the element just below the root is popped first.
      for (int i = elements.length - 1; i >= 1; i--)
         stack.add((TreeNodeBase) elements[i]);

      TreeNodeBase root = (TreeNodeBase) getProfileTree().getModel().getRoot();
      // The walk stops when the path is used up or the current node is not a ReferenceNode2.
      while (root != null && root instanceof ReferenceNode2)
      {
         if (stack.isEmpty())
            break;

         TreeNodeBase element = stack.pop();

         HeapItemDump item = element instanceof AbstractObjectNode ?
            ((AbstractObjectNode) element).getHeapObject() : null;
         root = findChildNode((ReferenceNode2) root, item);
         if (root != null && root instanceof ReferenceNode2 && ((ReferenceNode2) root).hasOverflowChild())
         {
            // a dummy node has been found. We need to fetch the data for this node
            if (onlyLoaded)
               return null;

            try
            {
               expandNode((ReferenceNode2) root, false, null);
            }
            catch (ExpandVetoException e)
            {
               e.printStackTrace();
            }
         }
      }

      // Returns null when no child matched, or when the walk never left the root.
      if (root == null || root.getParent() == null)
         return null;

      TreePath treePath = new TreePath(root.getPath());
      return treePath;
   }

   /**
    * Linear search over the direct children, matching heap objects with equals.
    */
   private TreeNodeBase findChildNode(ReferenceNode2 node, HeapItemDump item)
   {
      int childCount = node.getChildCount();
      for (int i = 0; i < childCount; i++)
      {
         TreeNodeBase child = (TreeNodeBase) node.getChildAt(i);

         if (item == null && child instanceof StringValueNode)
            return child;

         if (child instanceof ReferenceNode2)
         {
            ReferenceNode2 child2 = (ReferenceNode2) child;
            if (child2.getHeapObject().equals(item))
               return child2;
         }
      }
      return null;
   }

   /**
    * Blocks until the object's response arrives. In TREE mode it then requests references from
    * this object filtered to the response's object ids, so references delivered to putReference
    * can label the built nodes; tree-map mode skips that request.
    */
   private void loadObjectDetails(HeapItemDump interestingObject)
   {
      BiggestObjectsController controller = getController();
      controller.requestAndWait(interestingObject);

      if (getDisplayMode() == DisplayMode.TREE)
      {
         Set<Long> interestingObjectIds = getObjectIds();
         if (interestingObjectIds.size() > 0)
            controller.requestReferencesFiltered(interestingObject, interestingObjectIds, 0, 0);
      }

      addSummaryNode();
   }
}

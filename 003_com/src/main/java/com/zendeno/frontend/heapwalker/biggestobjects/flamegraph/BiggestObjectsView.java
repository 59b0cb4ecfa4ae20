/*
 * Shows the largest objects of a heap snapshot, ranked by retained size, either as a lazily
 * expanded tree table or as a flame graph built from the same tree. Expanding a tree node removes
 * its placeholder child, loads the node's dominated successors through the tree model, and inserts
 * the resulting objects sorted by retained size, followed by a remainder node for whatever was
 * left out. The flame graph is computed from the tree model's root by walking child nodes level by
 * level, expanding each node on the way. The current view type, taken from the config's view
 * state, decides which component, export format, selection and saved state apply. Expansion shares
 * the currentParentNode and nodeByObject fields, so those fields must be set before the children
 * are built.
 */
package com.zendeno.frontend.heapwalker.biggestobjects.flamegraph;

import com.welneria.framework.gui.ExportOptions;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.GuiHelper;
import com.welneria.framework.gui.ProgressDialog;
import com.welneria.framework.gui.chart.ChartColors;
import com.welneria.framework.gui.chart.ChartLevel;
import com.welneria.framework.gui.treetable.TreeTable;
import com.welneria.framework.gui.treetable.TreeTableRenderer;
import com.install4j.runtime.beans.LightOrDarkColor;
import com.zendeno.core.analysis.dominators.ObjectTreeSnapshot;
import com.zendeno.core.analysis.graph.ReferenceDirection;
import com.zendeno.core.model.HeapObject;
import com.zendeno.core.model.ObjectKind;
import com.zendeno.core.model.ObjectReference;
import com.zendeno.core.model.ReferenceKind;
import com.zendeno.frontend.export.ColumnSpec;
import com.zendeno.frontend.export.ExportDialog;
import com.zendeno.frontend.export.SvgExporter;
import com.zendeno.frontend.export.action.FormatAction;
import com.zendeno.frontend.tree.node.ObjectTree;
import com.zendeno.frontend.views.common.renderers.NumberCellRenderer;
import com.zendeno.frontend.views.session.ObjectAnnotator;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.views.session.context.SnapshotContext;
import com.zendeno.frontend.views.session.heapwalker.HeapWalkerConfig;
import com.zendeno.frontend.views.session.heapwalker.ViewState;
import com.zendeno.frontend.views.session.heapwalker.ViewType;
import com.zendeno.frontend.heapwalker.references.AbstractReferenceController;
import com.zendeno.frontend.heapwalker.references.PlaceholderNode;
import com.zendeno.frontend.heapwalker.references.ViewElement;
import com.zendeno.frontend.heapwalker.menus.AbstractReferenceView;
import com.zendeno.frontend.heapwalker.menus.ReferenceNode;
import com.zendeno.frontend.heapwalker.menus.ReferenceNodeComparator;
import com.zendeno.frontend.views.session.heapwalker.references.base.ReferenceNodeFactory;
import com.zendeno.frontend.views.session.heapwalker.references.base.SavedReferenceViewState;
import com.zendeno.frontend.views.session.heapwalker.references.base.SavedViewState;
import com.zendeno.frontend.heapwalker.outgoing.AbstractObjectNode;
import com.zendeno.frontend.heapwalker.outgoing.AbstractReferenceNode;
import com.zendeno.frontend.heapwalker.outgoing.RootNode;
import com.zendeno.shared.export.ExportFormat;
import com.zendeno.shared.settings.FilterSettings;
import com.zendeno.shared.settings.HeapFilterSettings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.batik.anim.dom.SVGDOMImplementation;
import org.apache.batik.dom.AbstractDocument;
import org.w3c.dom.Element;

public class BiggestObjectsView
   extends AbstractReferenceView {
   /**
    * Each color constant holds two variants, and LightOrDarkColor picks one to suit the current
    * theme; these colors mark flame graph items by kind.
    */
   public static final Color HIGHLIGHT_COLOR = new LightOrDarkColor(
      new Color(204, 0, 136), new Color(153, 0, 102));
   public static final Color GRAY_COLOR = new LightOrDarkColor(new Color(140, 140, 140),
      new Color(120, 120, 120));
   public static final Color ARRAY_COLOR = new LightOrDarkColor(new Color(230, 80, 0),
      new Color(179, 62, 0));

   /**
    * Palette stepped by depth when class grouping is on, so nested levels get graded shades
    * between the two given blues.
    */
   public static final List<Color> GRADIENT_COLORS = ChartColors.createPalette(2,
      new LightOrDarkColor(new Color(0, 169, 255), new Color(0, 131, 255)),
      new LightOrDarkColor(new Color(0, 151, 255), new Color(0, 111, 255)));
   public static final Color SUMMARY_COLOR = new LightOrDarkColor(new Color(128, 169, 128),
      new Color(100, 131, 100));
   private static final int MAX_VISIBLE_WEIGHT = 10000;
   /**
    * Model index of the instance count column, matching the index passed to the TableColumn in
    * createColumnModel.
    */
   public static final int COUNT_COLUMN = 2;

   /**
    * Snapshot of the dominated objects for the node being expanded; collectObjectIds and
    * addSummaryNode read it, so it must be set through setObjectTree before refreshTree reaches
    * them.
    */
   private ObjectTreeSnapshot objectTree;
   /**
    * Node that receives the children built during the current expansion; expandNode sets it before
    * refreshTree runs.
    */
   private DefaultMutableTreeNode currentParentNode;
   /**
    * Filled by registerNode and drained by addObjectNode, which pairs each inserted object with
    * the reference that leads to it; expandNode clears it so entries from an earlier expansion are
    * not reused.
    */
   private Map<HeapObject, ObjectReference> nodeByObject = new HashMap<>();
   private FlameGraphPanel flameGraphPanel;
   /**
    * Selection consumed once by onStateLoaded and cleared there even when selecting fails.
    */
   private TreePath pendingSelectionPath;
   private TableColumn countColumn;
   /**
    * Cancellation signal for buildFlameLevels, set when the progress dialog reports a cancel and
    * reset whenever it is read or a new calculation starts.
    */
   private boolean cancelled;
   /**
    * Export data for the flame graph, built from the export root on first request and returned
    * unchanged afterwards.
    */
   private ExportDialog<?> cachedFlameGraphData;
   private static final String FLAME_GRAPH_KEY = "flameGraph";

   public BiggestObjectsView(HeapWalkerConfig config) {
      super(config);
      this.setViewTitle(HeapWalkerMessages.getString("heap.walker.biggest.objects.view.title"));
   }

   /**
    * In flame graph mode the export is the chart rendered as SVG and always reports success; other
    * modes use the inherited table export.
    */
   @Override
   protected synchronized boolean writeExport(PrintWriter writer, File file, ExportOptions options) {
      if (this.getViewType() == ViewType.FLAME_GRAPH) {
         this.writeSvg(writer);
         return true;
      } else {
         return super.writeExport(writer, file, options);
      }
   }

   /**
    * Lazily creates the flame graph export data once and reuses it on later calls.
    */
   @Override
   protected ExportDialog<?> getChartData() {
      if (this.getViewType() == ViewType.FLAME_GRAPH) {
         if (this.cachedFlameGraphData == null) {
            this.cachedFlameGraphData = this.createExportData(this.getExportRoot());
         }

         return this.cachedFlameGraphData;
      } else {
         return super.getChartData();
      }
   }

   /**
    * In flame graph mode HTML is the only accepted format, because the export writes SVG markup.
    */
   @Override
   protected boolean supportsExportType(ExportFormat format) {
      return this.getViewType() == ViewType.FLAME_GRAPH ? format == ExportFormat.HTML
         : super.supportsExportType(format);
   }

   /**
    * Renders the flame graph chart to SVG through a DOM implementation that adds a title child to
    * each path element, so viewers that show SVG titles as tooltips can display the panel's
    * current path title.
    */
   private void writeSvg(PrintWriter writer) {
      // Attaches a title element to every created path element
      SVGDOMImplementation svgImplementation = new SVGDOMImplementation() {
         @Override
         public Element createElementNS(AbstractDocument document, String namespaceUri, String qualifiedName) {
            Element element = super.createElementNS(document, namespaceUri, qualifiedName);
            if ("path".equals(qualifiedName)) {
               // The title is read from the panel at the moment each path is created, so it
               // reflects whatever item the chart is drawing then; a null title adds nothing.
               String title = BiggestObjectsView.this.flameGraphPanel.getPathTitle();
               if (title != null) {
                  Element titleElement = super.createElementNS(document, namespaceUri, "title");
                  titleElement.setTextContent(title);
                  element.appendChild(titleElement);
               }
            }

            return element;
         }
      };
      SvgExporter.export(this.flameGraphPanel.getChart(), svgImplementation, writer);
   }

   /**
    * Adds the grouping as a visible export parameter and records the class and class loader
    * grouping flags as hidden parameters, so the export still describes how the rows were grouped.
    */
   @Override
   protected void addOptions(List<ColumnSpec> options) {
      super.addOptions(options);
      GroupingSettings grouping = this.getConfig().getGrouping();
      options.add((new ColumnSpec(HeapWalkerMessages.getString("grouping.parameter.label"), "grouping", grouping.getDisplayName()))
         .displayed());
      options.add((new ColumnSpec("classGrouping", "classGrouping",
         String.valueOf(grouping.isClassGrouping()))).hidden());
      options.add((new ColumnSpec("classLoaderGrouping", "classLoaderGrouping",
         String.valueOf(grouping.isClassLoaderGrouping()))).hidden());
   }

   /**
    * Objects can be selected unless class grouping is on without class loader grouping; in every
    * other combination of the two flags this returns true.
    */
   @Override
   public boolean isSelectable(HeapObject object) {
      GroupingSettings grouping = this.getConfig().getGrouping();
      return !grouping.isClassGrouping() || grouping.isClassLoaderGrouping();
   }

   protected BiggestObjectsNodeFactory createTreeBuilder() {
      return new BiggestObjectsNodeFactory(this);
   }

   @Override
   protected ReferenceNodeComparator createSortActions() {
      return new BiggestObjectsComparator(this);
   }

   protected DominatedSuccessorsModel createTreeModel() {
      return new DominatedSuccessorsModel(this);
   }

   public HeapWalkerConfig getConfig() {
      return (HeapWalkerConfig) super.getContext();
   }

   public DominatedSuccessorsModel getTreeModel() {
      return (DominatedSuccessorsModel) super.getController();
   }

   /**
    * Builds a set of the ids of all objects in the current object tree snapshot; an empty snapshot
    * gives an empty set.
    */
   private Set<Long> collectObjectIds() {
      List<HeapObject> objects = this.objectTree.getObjects();
      Set<Long> ids = new HashSet<>(objects.size());
      for (HeapObject object : objects) {
         ids.add(object.getId());
      }

      return ids;
   }

   @Override
   public TreeCellRenderer getCellRenderer2() {
      return new DominatorTreeView(this, this.getTreeModel());
   }

   public ViewType getViewType() {
      return this.getViewState().getViewType();
   }

   protected ViewState getViewState() {
      return this.getConfig().getViewState();
   }

   @Override
   public String getMenuTitle() {
      return HeapWalkerMessages.getString("biggest.objects.menu");
   }

   @Override
   protected int getPrimaryWidth() {
      return 250;
   }

   @Override
   protected int getSecondaryWidth() {
      return 250;
   }

   public HeapFilterSettings getFilterSettings() {
      return this.getSessionSettings().getHeapFilterSettings();
   }

   @Override
   protected ReferenceDirection getDataSource() {
      return ReferenceDirection.OUTGOING;
   }

   /**
    * Expands a node only if it still has a placeholder child, returning whether it did, so
    * repeated calls on the same node do no work after the first.
    */
   @Override
   protected boolean expandNode(AbstractObjectNode node, boolean showBusy, TreeExpansionEvent event) throws ExpandVetoException {
      boolean hasPlaceholder = node.hasPlaceholderChild();
      if (hasPlaceholder) {
         // The placeholder is removed before loading, so the new children replace it instead of
         // sitting beside it.
         node.removeAllChildren();
         HeapObject object = node.getObject();
         if (object != null) {
            try {
               if (showBusy) {
                  this.beginBusy();
               }

               // Must be set before refreshTree because every inserted child goes to
               // currentParentNode.
               this.currentParentNode = node;
               this.nodeByObject.clear();
               this.refreshTree(object);
            } finally {
               if (showBusy) {
                  this.endBusy();
               }
            }
         }
      }

      return hasPlaceholder;
   }

   /**
    * Records the reference that leads to an object, so that addObjectNode can label the node it
    * builds; a second call for the same object replaces the first reference.
    */
   public void registerNode(ObjectReference reference, HeapObject object) {
      this.nodeByObject.put(object, reference);
   }

   public void setObjectTree(ObjectTreeSnapshot objectTree) {
      this.objectTree = objectTree;
   }

   /**
    * Adds the snapshot's objects under the current parent, then appends a remainder node with the
    * count, total size and largest size of the objects left out; nothing is appended when the
    * remaining count is zero.
    */
   private void addSummaryNode() {
      DefaultMutableTreeNode parentNode = this.hasEditableSelection(this.objectTree.getObjects());
      if (this.objectTree.getRemainingCount() > 0) {
         parentNode.add(new RemainderNode(this.objectTree.getRemainingCount(), this.objectTree.getRemainingSize(),
            this.objectTree.getLargestRemainingSize()));
      }
   }

   /**
    * Sorts a copy of the objects by retained size, largest first, so the input list is not
    * reordered, and adds each to currentParentNode, returning that node.
    */
   private DefaultMutableTreeNode hasEditableSelection(List<HeapObject> objects) {
      ArrayList<HeapObject> sortedObjects = new ArrayList<>(objects);
      sortedObjects.sort(Comparator.comparingLong(HeapObject::getRetainedSize).reversed());
      DefaultMutableTreeNode parentNode = this.currentParentNode;
      for (HeapObject object : sortedObjects) {
         this.addObjectNode(parentNode, object);
      }

      return parentNode;
   }

   /**
    * Takes the reference registered for the object and removes it from the map; an object without
    * one gets a reference with no source, kind UNKNOWN and value 0.
    */
   private void addObjectNode(DefaultMutableTreeNode parentNode, HeapObject object) {
      ObjectReference reference = this.nodeByObject.remove(object);
      if (reference == null) {
         reference = new ObjectReference(null, ReferenceKind.UNKNOWN, 0);
      }

      this.insertSorted(reference, object, parentNode);
   }

   /**
    * New nodes are pinned and inserted at a position found by comparing with the existing
    * children, so the children stay in the order that compareReference defines.
    */
   private void insertSorted(ObjectReference reference, HeapObject object, DefaultMutableTreeNode parentNode) {
      AbstractReferenceNode node = new BiggestObjectNode(object, reference, this.getConfig());
      node.setPinned(true);
      this.removeSummaryChild(parentNode);

      // walk back from the end to the position that keeps the children sorted
      int index;
      for (index = parentNode.getChildCount(); index > 0
         && node.compareReference((AbstractReferenceNode) parentNode.getChildAt(index - 1)) < 0; --index) {
      }

      parentNode.insert(node, index);
   }

   /**
    * Clears the parent's children only when its single child is a placeholder, so the first real
    * child replaces the placeholder while later inserts keep the children already added.
    */
   private void removeSummaryChild(DefaultMutableTreeNode parentNode) {
      boolean onlyPlaceholder = parentNode.getChildCount() == 1 && parentNode
         .getChildAt(0) instanceof PlaceholderNode;
      if (onlyPlaceholder) {
         parentNode.removeAllChildren();
      }

   }

   /**
    * In flame graph mode the panel's component is returned instead of the inherited tree table.
    */
   @Override
   public JComponent getComponent() {
      return this.getViewType() == ViewType.FLAME_GRAPH
         ? this.flameGraphPanel.getComponent() : super.getComponent();
   }

   /**
    * The flame graph panel is created after the inherited components and before the count column
    * is updated; updateCountColumn requires countColumn to exist already.
    */
   @Override
   protected void initComponents() {
      super.initComponents();
      this.flameGraphPanel = new FlameGraphPanel(this);
      this.updateCountColumn();
   }

   /**
    * Registers the flame graph panel under the key "flameGraph", the same key getViewKey returns
    * in flame graph mode, so showView can switch to it.
    */
   @Override
   protected void restoreDefaultSort() {
      super.restoreDefaultSort();
      this.addView(this.createFlameGraphPanel(), "flameGraph");
   }

   private JPanel createFlameGraphPanel() {
      JPanel panel = new JPanel();
      panel.setLayout(new BorderLayout());
      panel.add(this.flameGraphPanel.getComponent(), "Center");
      panel.setBackground(GuiHelper.getContentBackground());
      return panel;
   }

   @Override
   public TreeTableRenderer createTableHeader(TreeTable treeTable, TreeCellRenderer renderer) {
      return new BiggestObjectsRenderer(this, treeTable, renderer);
   }

   /**
    * Invalidates the config, switches to the card matching the current view type and redraws,
    * which is the sequence to use after the view type or grouping changes.
    */
   public void refresh() {
      this.getConfig().invalidate();
      this.showView(this.getViewKey());
      this.updateDisplay();
   }

   public FlameGraphPanel getFlameGraphPanel() {
      return this.flameGraphPanel;
   }

   private String getViewKey() {
      return this.getViewType() == ViewType.FLAME_GRAPH ? "flameGraph" : "enabled";
   }

   /**
    * In flame graph mode, unless data is still loading, the new model feeds the flame graph and is
    * not passed on to the tree table; the levels are always handed to the panel on the event
    * thread.
    */
   @Override
   protected void setTreeModel(DefaultTreeModel model) {
      if (this.getViewType() == ViewType.FLAME_GRAPH && !this.isLoading()) {
         AbstractObjectNode root = (AbstractObjectNode) model.getRoot();
         Runnable calculation = () -> {
            List<ChartLevel<FlameItem>> levels = this.buildFlameLevels(root, true);
            GuiHelper.runInEventThread(() -> {
               this.flameGraphPanel.setLevels(levels);
            });
         };
         // A root without children is cheap to lay out, so it is computed right away; otherwise
         // the panel is cleared first and the calculation runs behind a cancellable progress
         // dialog.
         if (root.getChildCount() == 0) {
            calculation.run();
         } else {
            this.flameGraphPanel.setLevels(Collections.emptyList());
            SwingUtilities.invokeLater(() -> {
               // The flag is reset before the dialog starts so a cancel left over from an earlier
               // run does not abort this one.
               this.cancelled = false;
               ProgressDialog dialog = new ProgressDialog(this.getSession().getWindow(), Messages.getString("please.wait.title"), false, HeapWalkerMessages.getString("calculating.data.for.sunburst.diagram.label"), null, true, null, calculation);
               dialog.setVisible(true);
               dialog.dispose();
               if (dialog.isCancelled()) {
                  this.cancelled = true;
               }

            });
         }
      } else {
         super.setTreeModel(model);
      }

   }

   /**
    * Builds flame graph rows below the root, where every item's width is its share of the parent's
    * width by retained size and the root spans the full width from 0 to 1. The root row itself is
    * never returned, and at most ten rows are returned because rows are added at depths one to
    * ten. Once more than 10000 items are counted, items are removed through the first row's
    * reduce, and children that start at or beyond the earliest removed start are skipped in later
    * rows. The removed items are summed into one remainder item on the first row.
    */
   public List<ChartLevel<FlameItem>> buildFlameLevels(AbstractObjectNode root, boolean useGrouping) {
      ArrayList levels = new ArrayList();
      // The root's weight is its object's retained size, or for an object-less root the heap total
      // or the sum of its children.
      long rootWeight = this.getNodeWeight(root, root.getObject());
      int depth = 0;
      long itemCount = 0L;
      float minStart = 1.0F;
      ArrayList removedItems = new ArrayList();
      long removedWeight = 0L;
      long maxRemovedWeight = 0L;
      float removedWidth = 0.0F;
      boolean truncated = false;
      ChartLevel level = new ChartLevel(List.of(new FlameItem(root, rootWeight, rootWeight, this, 0.0F, 1.0F, ChartColors.getColor(0))));

      // Cancellation is checked once per depth, so a cancel takes effect after the current row is
      // finished and yields an empty result.
      while (depth <= 10 && !level.getItems().isEmpty()) {
         if (this.cancelled) {
            this.cancelled = false;
            return Collections.emptyList();
         }

         if (depth > 0) {
            levels.add(level);
            // A truncated row is still added and marked, and then building stops, so the chart
            // shows where rows were cut off.
            if (truncated) {
               level.setTruncated(true);
               break;
            }

            // Only the first nine rows count toward the item limit; the tenth row is added without
            // being counted.
            if (depth <= 9) {
               itemCount += level.getItems().size();
            }
         }

         // minStart is passed as the limit for start positions, so rows after a reduction leave
         // out children that begin where removed items began.
         level = this.nextLevel(level, depth++, useGrouping, minStart);

         // drop items until the number of shown items is small enough
         while (itemCount > 10000L) {
            ChartLevel.ReductionResult result = ((ChartLevel) levels.getFirst()).reduce(levels.subList(1, levels.size()), level);
            if (result == null || result.getRemovedCount() == 0) {
               break;
            }

            itemCount -= result.getRemovedCount();
            FlameItem removedItem = (FlameItem) result.getItem();
            minStart = Math.min(minStart, removedItem.getStart());
            removedItems.add(removedItem);
            removedWeight += removedItem.getWeight();
            maxRemovedWeight = Math.max(maxRemovedWeight, removedItem.getWeight());
            removedWidth += removedItem.getWidth();
         }

         // If the count still exceeds the limit after reducing, the next pass through the outer
         // loop adds the row just built, marks it truncated and stops.
         if (itemCount > 10000L) {
            truncated = true;
         }
      }

      // The remainder item is placed on the first row at the earliest removed start with the
      // summed width, and has parent weight 0; it is added only without grouping or when class
      // loader grouping is on.
      if (!removedItems.isEmpty() && (!useGrouping || this.getConfig().getGrouping().isClassLoaderGrouping())) {
         RemainderNode remainderNode = new RemainderNode(removedItems.size(), removedWeight, maxRemovedWeight);
         ((ChartLevel) levels.getFirst()).getItems().add(new FlameItem(remainderNode, removedWeight, 0L, this, minStart, removedWidth, SUMMARY_COLOR));
      }

      return levels;
   }

   /**
    * For a node with an object this is its retained size; for an object-less root it is the
    * snapshot's total size when a full heap snapshot is loaded and not a subset, otherwise the sum
    * of the children's retained sizes.
    */
   private long getNodeWeight(AbstractObjectNode node, HeapObject object) {
      if (object == null) {
         ObjectAnnotator session = this.getSession();
         return session.hasHeapSnapshot() && !session.isSubset()
            ? session.getHeapSnapshot().getTotalSize()
            : this.sumChildWeights(node);
      } else {
         return object.getRetainedSize();
      }
   }

   /**
    * Adds up the retained sizes of direct children that carry an object, skipping other node
    * kinds; children of 300 and 200 bytes give 500, and a node without such children gives 0.
    */
   private long sumChildWeights(AbstractObjectNode node) {
      long total = 0L;
      Enumeration children = node.children();

      while (children.hasMoreElements()) {
         TreeNode child = (TreeNode) children.nextElement();
         if (child instanceof AbstractObjectNode) {
            HeapObject object = ((AbstractObjectNode) child).getObject();
            if (object != null) {
               total += object.getRetainedSize();
            }
         }
      }

      return total;
   }

   /**
    * The view type is always saved; the flame graph panel's own state is saved only when it is the
    * visible view.
    */
   @Override
   public void saveState(SavedViewState state) {
      super.saveState(state);
      SavedReferenceViewState referenceState = (SavedReferenceViewState) state;
      referenceState.setViewType(this.getViewType());
      if (this.getViewType() == ViewType.FLAME_GRAPH) {
         this.flameGraphPanel.saveState(referenceState);
      }

   }

   /**
    * The view type is restored before the inherited state, so the rest of the restore runs against
    * the view type that was saved.
    */
   @Override
   public void applyState(SavedViewState state) {
      SavedReferenceViewState referenceState = (SavedReferenceViewState) state;
      this.getViewState().setViewType(referenceState.getViewType());
      super.applyState(state);
      this.updateSelectionState();
      if (referenceState.getViewType() == ViewType.FLAME_GRAPH) {
         this.flameGraphPanel.restoreState((SavedReferenceViewState) state);
      }

   }

   /**
    * Selects the pending path once after state is loaded; the finally block clears it so a failed
    * selection is not repeated.
    */
   @Override
   public void onStateLoaded() {
      if (this.pendingSelectionPath != null) {
         try {
            this.selectPath(this.pendingSelectionPath);
         } finally {
            this.pendingSelectionPath = null;
         }
      }

   }

   /**
    * In flame graph mode the found items are the panel's selected element alone, or none when
    * nothing is selected.
    */
   @Override
   public List<ViewElement> findItems() {
      if (this.getViewType() == ViewType.FLAME_GRAPH) {
         ViewElement selectedElement = this.flameGraphPanel.getSelectedElement();
         if (selectedElement != null) {
            return Collections.singletonList(selectedElement);
         } else {
            return Collections.emptyList();
         }
      } else {
         return super.findItems();
      }
   }

   /**
    * First tries to match the path among nodes that are already expanded; when that fails, it
    * repeats the search with expansion behind a progress dialog and applies the result on the
    * event thread, leaving the selection unchanged if nothing matches.
    */
   private void selectPath(TreePath path) {
      if (this.isToStringEnabled()) {
         ObjectTree tree = this.getTree();
         TreePath foundPath = this.findPath(path, true);
         if (foundPath != null) {
            tree.setSelectionPath(foundPath);
            tree.scrollPathToVisible(foundPath);
         } else {
            Runnable search = () -> {
               TreePath expandedPath = this.findPath(path, false);
               SwingUtilities.invokeLater(() -> {
                  if (expandedPath != null) {
                     tree.setSelectionPath(expandedPath);
                     tree.scrollPathToVisible(expandedPath);
                  }

               });
            };
            ProgressDialog dialog = new ProgressDialog(this.getSession().getWindow(), Messages.getString("please.wait.title"), false, HeapWalkerMessages.getString("calculating.data.for.tree.label"), null, true, null, search);
            dialog.setVisible(true);
            dialog.dispose();
         }

      }
   }

   /**
    * Rebuilds a path from another tree against the current model by matching heap objects level by
    * level, skipping the old path's root. The stack is filled from the last node back to index 1,
    * so popping returns the nodes from the top level downward. A node without a heap object
    * matches a RootNode child.
    */
   private TreePath findPath(TreePath path, boolean withoutExpanding) {
      Object[] pathNodes = path.getPath();
      Stack pending = new Stack();

      for (int i = pathNodes.length - 1; i >= 1; --i) {
         pending.add((DefaultMutableTreeNode) pathNodes[i]);
      }

      DefaultMutableTreeNode current = (DefaultMutableTreeNode) this.getTree().getModel()
         .getRoot();

      while (current instanceof AbstractObjectNode && !pending.isEmpty()) {
         DefaultMutableTreeNode pathNode = (DefaultMutableTreeNode) pending.pop();
         HeapObject object = pathNode instanceof ReferenceNode
            ? ((ReferenceNode) pathNode).getHeapObject() : null;
         current = this.findChildNode((AbstractObjectNode) current, object);
         // A matched node whose children are still a placeholder ends the search in the
         // no-expansion pass; otherwise it is expanded synchronously without the busy indicator so
         // the next level can be matched.
         if (current instanceof AbstractObjectNode
            && ((AbstractObjectNode) current).hasPlaceholderChild()) {
            if (withoutExpanding) {
               return null;
            }

            try {
               this.expandNode((AbstractObjectNode) current, false, null);
            } catch (ExpandVetoException e) {
               e.printStackTrace();
            }
         }
      }

      // Returns null when a level has no match or the search ends at the root; if a match is not
      // an object node the loop stops and the path found so far is returned.
      if (current != null && current.getParent() != null) {
         return new TreePath(current.getPath());
      } else {
         return null;
      }
   }

   /**
    * Builds one row from the row above: each parent's children are laid out left to right from the
    * parent's start, each with width parentWidth times its weight over the parent's weight. A
    * parent of width 0.5 and weight 2000 with a child of weight 500 gives the child width 0.125,
    * and the next sibling starts 0.125 further right. Children are skipped once their start
    * reaches maxStart.
    */
   private ChartLevel<FlameItem> nextLevel(ChartLevel<FlameItem> level, int depth, boolean useGrouping,
                                           float maxStart) {
      ArrayList items = new ArrayList();
      for (FlameItem parentItem : level.getItems()) {
         TreeNode parentNode = parentItem.getNode();
         long parentWeight = parentItem.getWeight();
         float parentWidth = parentItem.getWidth();
         float start = parentItem.getStart();
         Enumeration children = parentNode.children();

         float width;
         for (; children.hasMoreElements() && start < maxStart; start += width) {
            TreeNode child = (TreeNode) children.nextElement();
            long weight = 0L;
            GroupingSettings grouping = this.getConfig().getGrouping();
            boolean classLoaderGrouped = grouping.isClassLoaderGrouping() && useGrouping;
            // Only the first row is highlighted, and only with class loader grouping on and
            // grouping in use, so those top nodes stand out from the rows below them.
            boolean highlighted = classLoaderGrouped && depth == 0;
            Color color;
            if (child instanceof AbstractObjectNode objectNode) {
               try {
                  // Each object child is expanded here so its own children exist when the next row
                  // is built from it.
                  this.expandNode(objectNode, false, null);
               } catch (ExpandVetoException e) {
                  e.printStackTrace();
               }

               HeapObject object = objectNode.getObject();
               weight = object.getRetainedSize();
               // Colors are chosen in a fixed order: highlight, then excluded classes in gray,
               // then object arrays, then the class grouping palette by depth, then the default
               // color for the depth.
               if (highlighted) {
                  color = HIGHLIGHT_COLOR;
               } else if (object.getHeapClass().isExcluded()) {
                  color = GRAY_COLOR;
               } else if (object.getHeapClass().getType().getKind() == ObjectKind.OBJECT_ARRAY) {
                  color = ARRAY_COLOR;
               } else if (grouping.isClassGrouping()) {
                  // With class loader grouping the depth is shifted down by one, so the palette
                  // begins with the first row below the highlighted row.
                  color = ChartColors.getPaletteColor(depth - (classLoaderGrouped ? 1 : 0), GRADIENT_COLORS);
               } else {
                  color = ChartColors.getColor(depth);
               }
            } else if (child instanceof RemainderNode remainderNode) {
               weight = remainderNode.getTotalSize();
               color = SUMMARY_COLOR;
            } else {
               color = ChartColors.getColor(depth);
               System.err.println("Unknown node type" + child);
            }

            width = parentWidth * (float) weight / (float) parentWeight;
            if (highlighted) {
               items.add(new HighlightedFlameItem(child, weight, parentItem.getWeight(), this, start,
                  width, color));
            } else {
               items.add(new FlameItem(child, weight, parentItem.getWeight(), this, start,
                  width, color));
            }
         }
      }

      return new ChartLevel<>(items);
   }

   /**
    * Returns the first child holding the given object, or for a null object the first RootNode
    * child, or null when no child matches.
    */
   private DefaultMutableTreeNode findChildNode(
      AbstractObjectNode parentNode, HeapObject object) {
      int childCount = parentNode.getChildCount();
      for (int i = 0; i < childCount; ++i) {
         DefaultMutableTreeNode child = (DefaultMutableTreeNode) parentNode.getChildAt(i);
         if (object == null && child instanceof RootNode) {
            return child;
         }

         if (child instanceof AbstractObjectNode objectNode
            && objectNode.getObject().equals(object)) {
            return objectNode;
         }
      }

      return null;
   }

   /**
    * Loads the dominated successors of the object, adds objects by id only when the snapshot has
    * any, and then appends the sorted nodes and the remainder node under currentParentNode.
    */
   private void refreshTree(HeapObject object) {
      DominatedSuccessorsModel treeModel = this.getTreeModel();
      treeModel.loadDominatedSuccessors(object);
      if (!this.collectObjectIds().isEmpty()) {
         treeModel.addObjects(object, this.collectObjectIds(), 0, 0);
      }

      this.addSummaryNode();
   }

   /**
    * Creates the instance count column on model index 2 with fixed width bounds and a number
    * renderer before building the inherited column model; getSortableColumns and updateCountColumn
    * use this field later.
    */
   @Override
   public DefaultTableColumnModel createColumnModel(ObjectTree tree) {
      this.countColumn = new TableColumn(2);
      this.countColumn.setHeaderValue("Instance Count");
      this.countColumn.setPreferredWidth(150);
      this.countColumn.setMinWidth(50);
      this.countColumn.setMaxWidth(200);
      this.countColumn.setCellRenderer(new NumberCellRenderer());
      return super.createColumnModel(tree);
   }

   /**
    * Shows or hides the count column according to the grouping's hidden flag and enables or
    * disables the sort action for it to match.
    */
   public void updateCountColumn() {
      boolean visible = !this.getConfig().getGrouping().isInstanceCountHidden();
      this.getTree().setColumnVisible(this.countColumn, visible);
      this.setCountColumnEnabled(visible);
   }

   /**
    * Only the first sort action whose index matches the count column's model index is changed.
    */
   private void setCountColumnEnabled(boolean enabled) {
      for (FormatAction action : this.getSortActions()) {
         if (action.getFormatIndex() == this.countColumn.getModelIndex()) {
            action.setEnabled(enabled);
            break;
         }
      }

   }

   /**
    * Appends the count column to the inherited sortable columns, so the count column is sortable.
    */
   @Override
   protected List<TableColumn> getSortableColumns() {
      List<TableColumn> columns = super.getSortableColumns();
      columns.add(this.countColumn);
      return columns;
   }

   /**
    * Clears the flame graph panel, but only while it is the visible view.
    */
   public void resetFlameGraph() {
      if (this.getViewType() == ViewType.FLAME_GRAPH) {
         this.flameGraphPanel.reset();
      }

   }

   @Override
   public AbstractReferenceController getController() {
      return this.getTreeModel();
   }

   @Override
   public SnapshotContext getContext() {
      return this.getConfig();
   }

   @Override
   protected AbstractReferenceController createController() {
      return this.createTreeModel();
   }

   @Override
   protected ReferenceNodeFactory createNodeFactory() {
      return this.createTreeBuilder();
   }

   @Override
   public FilterSettings createDataModel() {
      return this.getFilterSettings();
   }
}

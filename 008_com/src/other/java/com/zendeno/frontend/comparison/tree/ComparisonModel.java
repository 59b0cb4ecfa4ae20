/*
 * Abstract tree view for comparing snapshots. It asks the host builder for a ComparisonTree and
 * scans it for the largest absolute difference and percentage, which NodeBarIcon scales bars
 * against. The tree is shown in a scroll pane above a ComparisonFooter, and subclasses supply the
 * value type, query settings and summary. Expansion listeners open chains of single-child nodes, a
 * settings event for this view's query either rebuilds the model or only drops cached labels, and
 * mouse handling covers popups and double-click opening. createComponents must run before
 * layoutComponents and registerListeners, which use the tree, scroll pane and footer it creates.
 */
package com.zendeno.frontend.comparison.tree;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.comparison.settings.CallTreeSettings;
import com.zendeno.frontend.export.ExportContext;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.frontend.common.export.FooterProvider;
import com.zendeno.frontend.export.SessionListener;
import com.zendeno.frontend.export.TableContext;
import com.zendeno.frontend.cardviews.ColumnType;
import com.zendeno.frontend.common.export.treeview.ContentView;
import com.zendeno.frontend.common.export.treeview.TreePopupMenu;
import com.zendeno.frontend.common.export.treeview.controls.FilterControls;
import com.zendeno.frontend.common.export.ui.ExportFormat;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.comparison.views.data.ComparisonFooter;
import com.zendeno.frontend.comparison.views.data.ValueMetric;
import com.zendeno.model.SnapshotEvent;
import com.zendeno.ui.settings.CalltreeSettings;
import com.sylanex.widgets.TreeStateUtil;
import com.sylanex.ui.widgets.tree.EnhancedTree;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public abstract class ComparisonModel extends ContentView<SnapshotComparisonFrame> implements TreeWillExpandListener, TreeExpansionListener, SessionListener {
   private ComparisonTreeBuilder host;
   private EnhancedTree tree;
   private JScrollPane scrollPane;
   /**
    * Largest absolute difference over all nodes, at least 1; NodeBarIcon divides by it for value
    * bars.
    */
   private long maxCount;
   /**
    * Largest finite absolute percentage, at least 0.01; NodeBarIcon divides by it for percentage
    * bars.
    */
   private float maxPercent;
   private CallTreeSettings summary;
   private TreePopupMenu popupMenu;
   private ComparisonFooter footer;

   protected ComparisonModel(TableContext<SnapshotComparisonFrame> context, ComparisonTreeBuilder host) {
      super(context);
      this.host = host;
      this.initView();
   }

   public abstract ColumnType getValueType();

   public abstract CalltreeSettings getQuery();

   protected abstract CallTreeSettings createSummary();

   @Override
   protected String getComponentName() {
      return "contentView";
   }

   @Override
   public void selectNode(DefaultMutableTreeNode node, int row, int column) {
      this.selectNodeInTree(node, row, column, this.tree);
   }

   @Override
   public boolean prepareExport(Properties properties, ExportContext.Options options) {
      if (!super.prepareExport(properties, options)) {
         return false;
      } else {
         // Every node's path is expanded so the export covers the whole tree, not only the rows
         // the user opened.
         Enumeration nodes = ((DefaultMutableTreeNode)this.tree.getModel().getRoot()).postorderEnumeration();

         while(nodes.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)nodes.nextElement();
            TreePath path = new TreePath(node.getPath());
            this.tree.expandPath(path);
         }

         return true;
      }
   }

   @Override
   public void resetView() {
      this.tree.resetState();
   }

   public long getMaxCount() {
      return this.maxCount;
   }

   public float getMaxPercent() {
      return this.maxPercent;
   }

   @Override
   public CallTreeSettings getSummary() {
      // Created lazily, and only once the view is initialized; before that this returns null.
      if (this.summary == null && this.isInitialized()) {
         this.summary = this.createSummary();
      }

      return this.summary;
   }

   @Override
   public AggregationLevel getAggregationLevel() {
      return this.host.getAggregationLevel();
   }

   @Override
   public synchronized void settingsChanged(SnapshotEvent event) {
      CalltreeSettings settings = this.getQuery();
      // Events for other settings ids are ignored. A changed summary needs a new model; otherwise
      // only the labels are stale, so cached label text is cleared from the root down and the tree
      // is repainted.
      if (settings != null && event.getSettingsId().equals(settings.getId())) {
         if (this.getSummary().isChanged()) {
            this.reloadModel();
         } else {
            ((RootNode)this.tree.getModel().getRoot()).invalidateLabel();
            this.tree.repaint();
         }

      }
   }

   private void reloadModel() {
      // Setting a new model resets the tree's expansion state, so the first level is reopened
      // afterwards.
      this.tree.setModel(this.createModel());
      this.expandFirstLevel();
   }

   @Override
   public void refresh() {
      this.reloadModel();
   }

   @Override
   public void treeExpanded(TreeExpansionEvent event) {
      Object last = event.getPath().getLastPathComponent();
      if (last instanceof ComparisonTreeNode) {
         ComparisonTreeNode node = (ComparisonTreeNode)last;
         // Records the expansion so that treeWillExpand does not repeat its single-child step for
         // this node.
         node.setExpanded(true);
      }

   }

   @Override
   public void treeCollapsed(TreeExpansionEvent event) {
   }

   @Override
   public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
      TreePath path = event.getPath();
      Object last = path.getLastPathComponent();
      if (last instanceof ComparisonTreeNode) {
         ComparisonTreeNode node = (ComparisonTreeNode)last;
         // on first expansion, a single child is expanded as well
         if (node.getChildCount() == 1 && !node.isExpanded()) {
            // The flag is set before expandPath, so a repeated notification for this node during
            // that call skips this step. The child's own treeWillExpand then continues down a
            // chain of single children.
            node.setExpanded(true);
            this.tree.expandPath(path.pathByAddingChild(node.getChildAt(0)));
         }
      }

   }

   @Override
   public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
   }

   @Override
   protected void addExportProperties(List<SelectableItem> properties) {
      this.host.collectExportProperties(properties);
   }

   @Override
   protected String getTitle() {
      return this.host.getViewTitle();
   }

   @Override
   protected JTree getTree() {
      return this.tree;
   }

   @Override
   public ExportFormat getExportFormat() {
      return null;
   }

   @Override
   protected void createComponents() {
      super.createComponents();
      // createModel runs before the tree field is set; it needs only the host, and it fills
      // maxCount and maxPercent.
      this.tree = new EnhancedTree(this.createModel());
      this.tree.setName("mainTree");
      this.tree.setRowHeight(TreeStateUtil.ROW_HEIGHT);
      this.tree.setRootVisible(false);
      this.tree.putClientProperty("JTree.lineStyle", "Angled");
      this.tree.setShowsRootHandles(true);
      // Mode 1 allows one selected path at a time.
      this.tree.getSelectionModel().setSelectionMode(1);
      // The renderer gets this view so its bar icon can read the query, aggregation level and
      // maxima.
      this.tree.setCellRenderer(new BarTreeCellRenderer(this));
      this.initAction(this.getFindControl());
      this.initAction(this.getExpandControl());
      this.initAction(this.getCollapseControl());
      this.initAction(this.getFilterControl());
      this.initAction(this.getFocusControl());
      this.scrollPane = new JScrollPane(this.tree);
      Color background = Color.WHITE;
      // A lowered bevel built from shades of white.
      this.scrollPane.setBorder(BorderFactory.createBevelBorder(1, background.darker(), background, background.darker().darker(), background.darker()));
      this.popupMenu = new TreePopupMenu(this);
      this.footer = new ComparisonFooter(this.getContext(), this.tree);
      // Registers this view to receive settingsChanged notifications.
      this.getContext().addSessionListener(this);
   }

   private void expandFirstLevel() {
      RootNode root = (RootNode)this.tree.getModel().getRoot();
      // The root is hidden, and a child is expanded only when it is the only one; treeWillExpand
      // then also opens that child's single-child chain.
      if (root.getChildCount() == 1) {
         this.tree.expandPath(new TreePath(((ComparisonTreeNode)root.getChildAt(0)).getPath()));
      }

   }

   private void initAction(FilterControls control) {
      control.setTree(this.tree);
      control.setEnabled(true);
   }

   private ComparisonTree createModel() {
      ComparisonTree model = this.host.buildTree(this);
      RootNode root = (RootNode)model.getRoot();
      // Resetting to 1 and 0.01 before the scan keeps both maxima positive, so bar lengths never
      // divide by zero, and it drops values from the previous model.
      this.maxCount = 1L;
      this.maxPercent = 0.01F;
      this.updateMaxima(root);
      return model;
   }

   private void updateMaxima(ComparisonTreeNode node) {
      int childCount = node.getChildCount();

      for(int i = 0; i < childCount; ++i) {
         TreeNode child = node.getChildAt(i);
         if (child instanceof ComparisonTreeNode) {
            ComparisonTreeNode childNode = (ComparisonTreeNode)child;
            ValueMetric metric = childNode.getData().getValueMetric();
            long difference = metric.getDifference();
            // Example: children with differences -40 and 25 leave maxCount at 40.
            this.maxCount = Math.max(this.maxCount, Math.abs(difference));
            float percentage = metric.getPercentage();
            // Infinite percentages are skipped so they never set the scale; NodeBarIcon draws them
            // at full length instead.
            if (!Float.isInfinite(percentage)) {
               this.maxPercent = Math.max(this.maxPercent, Math.abs(percentage));
            }

            // Recursion reaches every descendant; subtrees below nodes of other types are not
            // visited.
            this.updateMaxima(childNode);
         }
      }

   }

   @Override
   protected void layoutComponents() {
      super.layoutComponents();
      JPanel panel = this.getContentPanel();
      panel.setLayout(new BorderLayout());
      panel.add(this.scrollPane, "Center");
      panel.add(this.footer, "South");
   }

   @Override
   protected void registerListeners() {
      super.registerListeners();
      this.tree.addTreeWillExpandListener(this);
      this.tree.addTreeExpansionListener(this);
      // The popup check runs on press, release and click because platforms differ in which mouse
      // event reports isPopupTrigger.
      this.tree.addMouseListener(new MouseAdapter() {
         @Override
         public void mousePressed(MouseEvent event) {
            ComparisonModel.this.showPopup(event);
         }

         @Override
         public void mouseReleased(MouseEvent event) {
            ComparisonModel.this.showPopup(event);
         }

         @Override
         public void mouseClicked(MouseEvent event) {
            // A double click opens the currently selected node.
            if (event.getClickCount() == 2) {
               TreePath selectionPath = ComparisonModel.this.tree.getSelectionPath();
               if (selectionPath != null) {
                  ComparisonModel.this.openNode((DefaultMutableTreeNode)selectionPath.getLastPathComponent());
               }
            } else {
               ComparisonModel.this.showPopup(event);
            }

         }
      });
      // Runs after the expansion listeners are attached, so expanding a lone top-level node also
      // triggers the single-child chain step.
      this.expandFirstLevel();
   }

   private void showPopup(MouseEvent event) {
      if (event.isPopupTrigger()) {
         if (this.popupMenu != null) {
            int x = event.getX();
            int y = event.getY();
            int row = this.tree.getClosestRowForLocation(x, y);
            // A popup over a row selects that row. Outside the row bounds, when no row is found,
            // or for events from the viewport, the selection is cleared before the menu is shown.
            if (row != -1 && !(event.getSource() instanceof JViewport)) {
               if (this.tree.getRowBounds(row).contains(x, y)) {
                  this.tree.setSelectionRow(row);
               } else {
                  this.tree.clearSelection();
               }
            } else {
               this.tree.clearSelection();
            }

            this.popupMenu.show(this.tree, x, y);
         }
      }
   }

   @Override
   protected boolean hasFooter() {
      return true;
   }

   @Override
   protected FooterProvider getFooterProvider() {
      return this.footer;
   }
}

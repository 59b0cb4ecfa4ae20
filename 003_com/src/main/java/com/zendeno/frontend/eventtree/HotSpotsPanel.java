/*
 * Provides the hot spots view hosted by a HotSpotsAnalysisPanel. reload gathers events through an
 * EventCollector made in setupView. eventsLoaded ignores a range it already holds; otherwise it
 * stores the range and rebuilds. A rebuild keeps the top-level nodes that are selected or
 * expanded, then on the GUI thread updates the summary label and the view, and optionally restores
 * the saved tree state. requestData builds the subtree of a top-level node on a background thread
 * once that node holds only a placeholder. Selection works as in the call tree panel, and the
 * marked node gets its own icon.
 */
package com.zendeno.frontend.eventtree;

import com.welneria.framework.gui.GuiHelper;
import com.welneria.framework.gui.TreeHelper;
import com.zendeno.core.filter.range.EventRange;
import com.zendeno.core.model.data.DataProvider;
import com.zendeno.core.model.snapshot.NodeExpansion;
import com.zendeno.core.tree.CallNode;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.settings.heapwalker.ValueMode;
import com.zendeno.frontend.tree.node.NodeMenuBuilder;
import com.zendeno.frontend.tree.node.NodeRenderIcon;
import com.zendeno.frontend.tree.node.PayloadBase;
import com.zendeno.frontend.views.common.calltree.CallTreeNode;
import com.zendeno.frontend.calltree.CallTreeView;
import com.zendeno.frontend.viewers.analysis.events.TreeUtils;
import com.zendeno.frontend.views.jfr.EventCollector;
import com.zendeno.frontend.views.jfr.JfrMessages;
import com.zendeno.frontend.views.jfr.eventtree.selection.EventSelection;
import com.zendeno.frontend.views.jfr.eventtree.selection.HotSpotsEventSelection;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class HotSpotsPanel extends AbstractMemoryTreePanel implements EventTreeView {
   /**
    * A single thread runs subtree builds one at a time, in the order they were submitted.
    */
   private final ExecutorService executor = Executors.newSingleThreadExecutor();
   private final HotSpotsAnalysisPanel owner;
   private EventCollector filter;
   private PayloadBase selectedNode;
   /**
    * The range last accepted by eventsLoaded; both rebuilds and background subtree builds read it.
    */
   private EventRange selectedEvents;

   public HotSpotsPanel(HotSpotsAnalysisPanel eventAnalysisPanel, ValueMode mode) {
      super(eventAnalysisPanel.getEventsView(), mode);
      this.owner = eventAnalysisPanel;
      this.init();
   }

   public HotSpotsAnalysisPanel getHotSpotsAnalysisPanel() {
      return this.owner;
   }

   @Override
   public CallTreeView getView() {
      return this;
   }

   @Override
   public PayloadBase getSelectedNode() {
      return this.selectedNode;
   }

   @Override
   public void setSelectedNode(PayloadBase selectedNode) {
      this.selectedNode = selectedNode;
   }

   @Override
   protected void setupView() {
      super.setupView();
      this.filter = EventCollector.forHotSpots(this);
   }

   @Override
   public void reload(boolean refresh) {
      this.filter.collect(this.getEventsView().getHotSpotsSource(), range -> {
         this.eventsLoaded(refresh, range);
      }, null, range -> range.getSize() > 500000L);
   }

   @Override
   public void selectionChanged(boolean refresh, JTree tree) {
      super.selectionChanged(refresh, tree);
      this.owner.getSummaryPanel().setEnabled(tree.getSelectionPaths() != null);
   }

   public EventSelection createSelection() {
      TreePath selectionPath = this.getTree().getSelectionPath();
      if (selectionPath != null) {
         this.selectedNode = (CallTreeNode) selectionPath.getLastPathComponent();
         this.getTreeModel().nodeChanged(this.selectedNode);
         return new HotSpotsEventSelection(selectionPath, this.owner.getEventsView().getViewSettings().getEventFilter(), this.owner::clearSelection);
      }
      return null;
   }

   @Override
   protected void refreshAll() {
      // A full refresh rebuilds non-incrementally with the flag set to true. That flag is passed
      // as buildTree's filter argument and also decides whether the saved state is restored.
      this.rebuild(false, true);
   }

   // A top-level node whose only child is a placeholder gets its subtree built in the background
   @Override
   protected synchronized void requestData(CallTreeNode node, int allocs, int totalAlloc, Consumer<NodeExpansion> animate) {
      // Applies only to a node with a payload whose parent is the root, that is a top-level node,
      // and that has exactly one child.
      if (node != null && node.getPayload() != null && node.getParent() != null && node.getParent().getParent() == null && node.getChildCount() == 1) {
         TreeNode child = node.getChildAt(0);
         // The background task is submitted only when that single child is a placeholder.
         if (child instanceof CallTreeNode && ((CallTreeNode) child).isPlaceholder()) {
            // synchronized covers only the check and the submission; the subtree itself is built
            // later on the executor thread.
            this.executor.execute(() -> {
               // The build reads selectedEvents when the task runs, which may be a newer range
               // than the one current when data was requested.
               CallNode subtree = TreeUtils.createSubtree(node, (FrontendSession) this.getSession(), this.selectedEvents);
               // The expansion is handed to the animator only when the built subtree has exactly
               // one child; otherwise nothing happens.
               if (subtree.getChildCount() == 1) {
                  animate.accept(new NodeExpansion((DataProvider) ((FrontendSession) this.getSession()).getDataProvider(), subtree.getChildNode(0)));
               }

            });
         }
      }

   }

   @Override
   protected void eventsLoaded(boolean incrementalRefresh, EventRange range) {
      // The check is by identity: the same range object causes no rebuild, while an equal but
      // distinct object does.
      if (this.selectedEvents != range) {
         this.selectedEvents = range;
         this.rebuild(incrementalRefresh, false);
      }

   }

   private void rebuild(boolean incrementalRefresh, boolean restoreState) {
      // The selected and expanded top-level nodes are collected before buildTree clears the view.
      this.buildTree(incrementalRefresh, restoreState, this.collectSelectedNodes(), this.selectedEvents);
      GuiHelper.runLater(() -> {
         // Runs later on the GUI thread and reads selectedEvents at that moment.
         this.getHotSpotsAnalysisPanel().showCalculatedFrom(this.selectedEvents.getEventCount());
         TreeUtils.updateView(this);
         if (restoreState) {
            this.restoreTreeState();
         }

      });
   }

   // Top-level nodes of the selected node and of the expanded paths
   private Set<CallTreeNode> collectSelectedNodes() {
      // A set, so a top-level node that is both selected and expanded is counted once.
      Set selectedNodes = new HashSet<>();
      // Level above 1 means the node sits below the top level, and path element 1 is its top-level
      // ancestor. For root > A > B with B marked, the level is 2, so A is added.
      if (this.selectedNode != null && this.selectedNode.getLevel() > 1) {
         selectedNodes.add((CallTreeNode) this.selectedNode.getPath()[1]);
      }

      for (TreePath path : TreeHelper.getExpandedPaths(this.getTree())) {
         // Paths of length 1 hold only the root and are skipped; element 1 is the top-level node
         // of the path.
         if (path.getPathCount() > 1) {
            Object child = path.getPathComponent(1);
            if (child instanceof CallTreeNode) {
               selectedNodes.add((CallTreeNode) child);
            }
         }
      }

      return selectedNodes;
   }

   @Override
   protected NodeMenuBuilder createMenuBuilder() {
      return new EventNodeMenuBuilder(this);
   }

   @Override
   public boolean isSelectedNode(PayloadBase payload) {
      return payload == this.selectedNode;
   }

   @Override
   public Icon getNodeIcon(Object value) {
      // The marked node always gets the selected icon; other nodes keep the base icon.
      return value == this.selectedNode ? NodeRenderIcon.selectedIcon : super.getNodeIcon(value);
   }

   @Override
   public void clearSelectedNode() {
      PayloadBase oldNode = this.selectedNode;
      this.selectedNode = null;
      this.getTreeModel().nodeChanged(oldNode);
   }

   @Override
   protected String getTitle() {
      return JfrMessages.getString("jfr.hot.spots.events.title");
   }

   @Override
   public boolean supportsComparison() {
      return false;
   }

   @Override
   public EventAnalysisPanel getAnalysisPanel() {
      return this.getHotSpotsAnalysisPanel();
   }
}

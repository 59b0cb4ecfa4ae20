/*
 * Provides the call tree view hosted by a CallTreeAnalysisPanel. reload gathers events from the
 * host's call tree source through an EventCollector made in setupView. It passes each loaded range
 * to eventsLoaded, which afterwards updates the owner's summary label and the view on the GUI
 * thread. createSelection marks the node the user picked and wraps the path in a
 * CallTreeEventSelection whose clear callback is the owner's clearSelection. clearSelectedNode
 * drops that mark again.
 */
package com.zendeno.frontend.eventtree;

import com.welneria.framework.gui.GuiHelper;
import com.zendeno.core.filter.range.EventRange;
import com.zendeno.frontend.settings.heapwalker.ValueMode;
import com.zendeno.frontend.tree.node.NodeMenuBuilder;
import com.zendeno.frontend.tree.node.PayloadBase;
import com.zendeno.frontend.views.common.calltree.CallTreeNode;
import com.zendeno.frontend.calltree.CallTreeView;
import com.zendeno.frontend.viewers.analysis.events.TreeUtils;
import com.zendeno.frontend.views.jfr.EventCollector;
import com.zendeno.frontend.views.jfr.JfrMessages;
import com.zendeno.frontend.views.jfr.eventtree.selection.CallTreeEventSelection;
import com.zendeno.frontend.views.jfr.eventtree.selection.EventSelection;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

public class CallTreeEventsPanel extends AbstractEventTreePanel implements EventTreeView {
   private CallTreeAnalysisPanel owner;
   private EventCollector filter;
   /**
    * The node the current selection came from; it is compared by identity and repainted whenever
    * it changes.
    */
   private PayloadBase selectedNode;

   public CallTreeEventsPanel(CallTreeAnalysisPanel eventAnalysisPanel, ValueMode mode) {
      super(eventAnalysisPanel.getEventsView(), mode);
      this.owner = eventAnalysisPanel;
      // init runs last, after owner is set, so setup code that needs the owner already has it.
      this.init();
   }

   public CallTreeAnalysisPanel getCallTreeAnalysisPanel() {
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
      // reload needs this collector, so setupView must have run before any reload.
      this.filter = EventCollector.forCallTree(this);
   }

   @Override
   public void reload(boolean refresh) {
      // The refresh flag is carried into eventsLoaded; the last argument is a predicate that holds
      // for ranges whose size exceeds 500000.
      this.filter.collect(this.getEventsView().getCallTreeSource(), range -> {
         this.eventsLoaded(refresh, range);
      }, null, range -> range.getSize() > 500000L);
   }

   @Override
   public void selectionChanged(boolean refresh, JTree tree) {
      super.selectionChanged(refresh, tree);
      // The summary panel is enabled only while the tree has at least one selected path.
      this.owner.getSummaryPanel().setEnabled(tree.getSelectionPaths() != null);
   }

   public EventSelection createSelection() {
      TreePath selectionPath = this.getTree().getSelectionPath();
      if (selectionPath != null) {
         // Assumes the last path component is a CallTreeNode; it becomes the marked node.
         this.selectedNode = (CallTreeNode) selectionPath.getLastPathComponent();
         // nodeChanged makes the tree redraw the newly marked node.
         this.getTreeModel().nodeChanged(this.selectedNode);
         return new CallTreeEventSelection(selectionPath, this.owner.getEventsView().getViewSettings().getEventFilter(), this.owner::clearSelection);
      }
      // With no tree selection, nothing is marked and null is returned.
      return null;
   }

   @Override
   protected void eventsLoaded(boolean incrementalRefresh, EventRange range) {
      super.eventsLoaded(incrementalRefresh, range);
      // Runs after the base handling, on the GUI thread, and shows the range's event count.
      GuiHelper.runLater(() -> {
         this.getCallTreeAnalysisPanel().showCalculatedFrom(range.getEventCount());
         TreeUtils.updateView(this);
      });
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
   public void clearSelectedNode() {
      PayloadBase oldNode = this.selectedNode;
      this.selectedNode = null;
      // The old node is redrawn so its mark disappears.
      this.getTreeModel().nodeChanged(oldNode);
   }

   @Override
   protected String getTitle() {
      return JfrMessages.getString("jfr.call.tree.events.title");
   }

   @Override
   public boolean supportsComparison() {
      return false;
   }

   @Override
   public EventAnalysisPanel getAnalysisPanel() {
      return this.getCallTreeAnalysisPanel();
   }
}

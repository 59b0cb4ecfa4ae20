/*
 * Holds a table's rows and moves chosen rows into a pinned child cache whose view shows them in
 * the parent's header and toolbar panel. Pinning records the row in this cache's key map, creates
 * the child cache and its toolbar panel on first use, inserts the row into the child and removes
 * it from this cache. Unpinning runs on the pinned cache and reverses those steps through the
 * parent. Subclasses store the rows and mark the pinned instance by overriding isPinned and
 * getParentCache, which here return false and null. After updates and refreshes, a pinned cache
 * refreshes the parent's toolbar panel and viewport.
 */
package com.zendeno.frontend.listcell;

import com.zendeno.agent.util.collections.LongHashMap;
import com.zendeno.agent.util.collections.LongMap;
import com.zendeno.core.data.DataRecord;
import com.zendeno.frontend.views.ProfileContext;
import com.zendeno.frontend.export.ChartHost;
import com.zendeno.frontend.views.export.ViewSettings;
import com.zendeno.frontend.graph.actions.PinRowAction;
import com.zendeno.frontend.graph.actions.UnpinAllRowsAction;

import java.util.ArrayList;

public abstract class PinnedRowCache<F extends ProfileContext, T extends PinnedTableView<F, R>, R extends DataRecord, S extends ViewSettings> extends TableView<F, T, R, S> {
   private PinRowAction leftCache;
   private UnpinAllRowsAction rightCache;
   private PinnedRowCache<F, T, R, S> pinnedChild;
   /**
    * Rows pinned from this cache, keyed by getRowKey; in the parent cache its size is the pinned
    * row count that the header and toolbar check.
    */
   private LongMap<R> rowMap;

   public PinnedRowCache(ChartHost<F> chart) {
      super(chart);
   }

   protected abstract PinnedRowCache<F, T, R, S> createPinnedCache();
   protected abstract void refresh();
   protected abstract void insertRow(R record);
   protected abstract void removeRow(R record);
   protected abstract long getRowKey(R record);

   public PinnedRowCache<F, T, R, S> getPinnedChild() {
      return pinnedChild;
   }

   public int getPinnedRowCount() {
      // Needs initRowMap to have run first, since the map starts out null.
      return rowMap.size();
   }

   protected LongMap<R> getRowMap() {
      return rowMap;
   }

   @Override
   protected void initSubCaches() {
      super.initSubCaches();
      leftCache = new PinRowAction(this);
      rightCache = new UnpinAllRowsAction(this);
   }

   @Override
   protected void initRowMap() {
      super.initRowMap();
      rowMap = new LongHashMap<>();
   }

   @Override
   protected void onAfterRefresh() {
      super.onAfterRefresh();

      // Only a pinned cache has a parent whose toolbar shows its rows.
      if (isPinned()) {
         getPinnedBar().refreshPanel();
      }
   }

   private PinnedToolbar getPinnedBar() {
      PinnedTableView<F, ?> parent = getParentCache().getView();
      return parent.getPinnedBar();
   }

   public PinRowAction getLeftCache() {
      return leftCache;
   }

   public UnpinAllRowsAction getRightCache() {
      return rightCache;
   }

   public boolean isPinned() {
      return false;
   }

   protected PinnedRowCache<F, T, R, S> getParentCache() {
      return null;
   }

   public int getDepth() {
      PinnedRowCache<F, T, R, S> parent = getParentCache();
      return parent != null ? parent.getDepth() : Integer.MIN_VALUE;
   }

   /**
    * Null by default, so without an override createContextMenu yields no row menu.
    */
   protected PinnedRowMenu<R> createRowMenu() {
      return null;
   }

   @Override
   public void onUpdate() {
      super.onUpdate();
      syncPinnedState();
   }

   @Override
   protected void onRefresh() {
      super.onRefresh();
      syncPinnedState();
   }

   private void syncPinnedState() {
      if (isPinned()) {
         PinnedTableView<F, ?> parentView = getParentCache().getView();
         parentView.getPinnedBar().refreshPanel();
         parentView.getCanvasPanel().refreshViewport();
      }
   }

   // Pins the selected row, or unpins it when this cache holds the pinned rows
   public void fireSelectionChanged() {
      R record = getSelectionHelper().getSelectedRow();
      // With no selected row nothing happens.
      if (record != null) {
         if (isPinned()) {
            unpinRow(record);
         }
         else {
            pinRow(record);
         }
      }
   }

   private void pinRow(R record) {
      // The row goes into the map before anything is refreshed, so the pinned count already
      // includes it when the child and toolbar update.
      rowMap.put(getRowKey(record), record);
      // The first pin creates the child cache, copies this view's row height to it and builds the
      // toolbar panel; later pins reuse them.
      if (pinnedChild == null) {
         pinnedChild = createPinnedCache();
         pinnedChild.getView().setRowHeight(getView().getRowHeight());
         getView().getPinnedBar().createPanel();
      }

      pinnedChild.insertRow(record);
      pinnedChild.refreshView();

      // The row then leaves this cache, so it shows only in the pinned view.
      removeRow(record);
      refreshView();
      fireModelChanged();
   }

   private void unpinRow(R record) {
      removeFromParent(record);
      syncAll();
   }

   public void unpinAll() {
      PinnedRowCache<F, T, R, S> parent = getParentCache();
      // Iterate over a copy, because removeFromParent deletes entries from this same map inside
      // the loop.
      for (R record : new ArrayList<R>(parent.getRowMap().values())) {
         removeFromParent(record);
      }
      syncAll();
   }

   private void syncAll() {
      // Refreshes this pinned cache and then the parent; onUpdate then refreshes the parent's
      // toolbar panel and viewport.
      refreshView();

      PinnedRowCache<F, T, R, S> parent = getParentCache();
      parent.refreshView();
      onUpdate();
   }

   // Moves a pinned row back into the parent cache
   private void removeFromParent(R record) {
      removeRow(record);
      PinnedRowCache<F, T, R, S> parent = getParentCache();
      // The key from this cache's getRowKey must match the key the parent used when it pinned the
      // row.
      parent.rowMap.remove(getRowKey(record));
      parent.insertRow(record);
   }

   protected boolean containsRow(long key) {
      return rowMap.containsKey(key);
   }

   private void refreshView() {
      // Rows are rebuilt first, then cached layout is dropped, and the toolbar panel's visibility
      // is set from the new pinned count before listeners hear of the change.
      refresh();
      getView().clearLayoutCache();
      getView().getPinnedBar().updatePanelState();
      fireModelChanged();
   }

   @Override
   public void updateUI() {
      super.updateUI();

      // Look-and-feel updates are passed on to the pinned child once it exists.
      if (pinnedChild != null) {
         pinnedChild.updateUI();
      }
   }

   public void addPinnedPanel() {
      // Called on the pinned cache: it builds a cell list over the parent toolbar's pinned panel
      // and adds it there; the MigLayout "hidemode 3" makes it take no space while hidden.
      PinnedToolbar pinnedBar = getPinnedBar();
      CellList cellList = new CellList(this, pinnedBar.getPinnedPanel());
      addRowView(cellList);
      pinnedBar.add(cellList, "hidemode 3");
   }

   @Override
   protected DetailPopup<R> createContextMenu() {
      return createRowMenu();
   }
}

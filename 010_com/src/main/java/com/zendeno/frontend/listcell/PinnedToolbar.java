/*
 * Interaction bar of a table view that hosts the panel showing rows pinned from that view.
 * createPanel builds that panel once the first row is pinned. The panel is as tall as the pinned
 * view's header while rows are pinned and has zero height otherwise. createPanel also wires the
 * pinned cache's mouse adapter to the panel. refreshPanel and updatePanelState do nothing until
 * the panel exists, and updatePanelState hides it when the pinned count drops to zero.
 */
package com.zendeno.frontend.listcell;

import com.welneria.framework.gui.zoom.ZoomComponent;
import com.zendeno.frontend.histogram.CellContainer;
import com.zendeno.frontend.views.export.histogram.InteractionBar;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;

public class PinnedToolbar extends InteractionBar {
   /**
    * Null until createPanel runs.
    */
   private ZoomComponent pinnedPanel;

   public PinnedToolbar(PinnedTableView view) {
      super(view);
   }

   public ZoomComponent getPinnedPanel() {
      return pinnedPanel;
   }

   public void createPanel() {
      // The table view's cache must already have created its pinned child, as pinRow does, or this
      // is null.
      PinnedRowCache cache = getPinnedCache();
      PinnedTableView tableView = (PinnedTableView) cache.getView();
      pinnedPanel = new ZoomComponent(tableView.createRowRenderer(), null) {
         @Override
         protected int getMinimumHeight() {
            return 0;
         }

         @Override
         protected int getMaximumHeight() {
            return 0;
         }

         @Override
         protected boolean isResizable() {
            return false;
         }

         @Override
         public Dimension getPreferredSize() {
            Dimension dimension = super.getPreferredSize();
            // The pinned count comes from this toolbar's table view, the parent, while the height
            // comes from the pinned child view.
            if (hasPinnedRows()) {
               dimension.height = ((PinnedTableView) cache.getView()).getHeaderHeight();
            }
            else {
               dimension.height = 0;
            }
            return dimension;
         }

         @Override
         public Rectangle getVisibleBounds() {
            // The whole panel bounds count as visible.
            return getBounds();
         }

         @Override
         public void paintContent(Graphics2D g) {
            super.paintContent(g);
            // The separator on the bottom pixel row matches the one drawn under the header's
            // pinned strip.
            PinnedHeaderView.drawSeparator(g, 0, getHeight() - 1, getWidth());
         }
      };

      // MigLayout constraints: start a new row with no gap, take no space while hidden, and grow
      // to the full width.
      add(pinnedPanel, "newline 0, hidemode 3, growx, pushx");

      MouseAdapter ma = cache.getMouseAdapter();
      pinnedPanel.addMouseListener(ma);
      pinnedPanel.addMouseMotionListener(ma);

      // The pinned view is set up before the pinned cache adds its cell list to this toolbar,
      // which it reaches through its parent view.
      tableView.initPinnedView();
      cache.addPinnedPanel();
   }

   private boolean hasPinnedRows() {
      return getTableView().getCache().getPinnedRowCount() > 0;
   }

   @Override
   public void updateUI() {
      super.updateUI();
      // Refresh the pinned panel layout after a look-and-feel change.
      refreshPanel();
   }

   public void refreshPanel() {
      if (pinnedPanel != null) {
         pinnedPanel.refreshLayout();
      }
   }

   public void updatePanelState() {
      if (pinnedPanel != null) {
         pinnedPanel.invalidate();
         pinnedPanel.setVisible(hasPinnedRows());
         refreshPanel();
      }
   }

   private PinnedRowCache getPinnedCache() {
      return getTableView().getCache().getPinnedChild();
   }

   public PinnedTableView getTableView() {
      return (PinnedTableView) super.getView();
   }

   @Override
   public CellContainer getView() {
      return getTableView();
   }
}

/*
 * A cell list view that acts either as a normal table or, when its cache has a parent cache, as
 * the pinned view drawn inside the parent's header and toolbar panel. Most overrides look up the
 * parent view through the cache. When a parent exists, they send geometry, repainting, row counts,
 * visibility, screen location and event points to it; otherwise they defer to the base class. Row
 * height, row moves and cleanup flow the other way, from a view to its pinned child. Pinned mode,
 * taken from the cache's isPinned, makes every row selectable and turns off row painting and
 * dragging.
 */
package com.zendeno.frontend.listcell;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.zoom.ZoomComponent;
import com.welneria.framework.gui.zoom.ZoomablePanel;
import com.zendeno.core.data.DataRecord;
import com.zendeno.frontend.views.ProfileContext;
import com.zendeno.frontend.histogram.AxisRenderer;
import com.zendeno.frontend.histogram.CellRendererBase;
import com.zendeno.frontend.histogram.Display;
import com.zendeno.frontend.views.export.histogram.InteractionBar;
import com.zendeno.frontend.histogram.Panel;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

public abstract class PinnedTableView<F extends ProfileContext, R extends DataRecord> extends CellListView<F, R> {
   protected PinnedTableView(PinnedRowCache<F, ?, R, ?> cache) {
      super(cache);
   }

   @Override
   protected boolean isPinnedOnly() {
      return isPinnedMode();
   }

   @Override
   public void repaintRow(int row) {
      // For a pinned view, repainting any row refreshes the whole pinned panel and the parent's
      // header canvas; the row index is not used.
      PinnedTableView<F, ?> pinnedParent = getPinnedParent();
      if (pinnedParent != null) {
         ZoomComponent pinnedPanel = pinnedParent.getPinnedBar().getPinnedPanel();
         pinnedPanel.refreshLayout();

         pinnedParent.getCanvasPanel().getHeaderCanvas().refreshLayout();
      }
      else {
         super.repaintRow(row);
      }
   }

   @Override
   public Rectangle getRowBounds(int row) {
      PinnedTableView<F, ?> pinnedParent = getPinnedParent();
      if (pinnedParent != null) {
         // rows of a pinned view are laid out in the header of the parent view
         int height = GuiUtils.scaleInt(getBaseRowHeight());
         int top = pinnedParent.getHeaderInfo().getTopOffset();
         // Example: base height 20 scaling to 20 and a top offset of 30 place row 2 from y 70 to
         // 90, spanning the full parent width.
         return new Rectangle(0, height * row + top, pinnedParent.getWidth(), height);
      }
      else {
         return super.getRowBounds(row);
      }
   }

   protected PinnedRowRenderer<R> createRowRenderer() {
      return new PinnedRowRenderer<R>(this);
   }

   @Override
   protected int getDefaultRowHeight() {
      PinnedTableView<F, ?> pinnedParent = getPinnedParent();
      // getGraphics can return null before the component is displayable, in which case the base
      // default applies.
      Graphics g = getGraphics();
      if (pinnedParent != null && g != null) {
         return pinnedParent.getPreferredRowHeight(g);
      }
      else {
         return super.getDefaultRowHeight();
      }
   }

   @Override
   protected int getPreferredRowHeight(Graphics g) {
      int height = super.getPreferredRowHeight(g);
      PinnedTableView<F, ?> pinnedChild = getPinnedChild();
      if (pinnedChild != null) {
         // A parent takes the larger of its own and its child's preferred height, e.g. 18 and 22
         // give 22, and the pinned view reads this value in getDefaultRowHeight, so both share one
         // height.
         return Math.max(height, pinnedChild.getPreferredRowHeight(g));
      }
      else {
         return height;
      }
   }

   public PinnedRowCache<F, ?, ?, ?> getCache() {
      // The data model is the PinnedRowCache given to the constructor.
      return (PinnedRowCache<F, ?, ?, ?>) super.getDataModel();
   }

   @Override
   protected ZoomComponent getOverlayPainter() {
      PinnedTableView<F, ?> parent = getPinnedParent();
      if (parent != null) {
         // Overlays of a pinned view are painted on the parent toolbar's pinned panel.
         return parent.getPinnedBar().getPinnedPanel();
      }
      else {
         return super.getOverlayPainter();
      }
   }

   @Override
   public boolean isSelectable(int row) {
      if (isPinnedMode()) {
         return true;
      }
      else {
         return super.isSelectable(row);
      }
   }

   @Override
   protected Image getRowImage(Rectangle rowBounds) {
      PinnedTableView<F, ?> parent = getPinnedParent();
      if (parent != null) {
         // Row images are captured from the parent's canvas panel, where pinned rows are drawn.
         return parent.getCanvasPanel().captureImage(rowBounds);
      }
      else {
         return super.getRowImage(rowBounds);
      }
   }

   @Override
   protected boolean canPaintRows() {
      // In pinned mode the base row painting is switched off.
      return super.canPaintRows() && !isPinnedMode();
   }

   protected PinnedToolbar createPinnedBar() {
      return new PinnedToolbar(this);
   }

   public PinnedToolbar getPinnedBar() {
      return (PinnedToolbar) super.getInteraction();
   }

   @Override
   protected AxisRenderer createHeaderView() {
      return new PinnedHeaderView<>(this);
   }

   @Override
   protected Point getPinLocation() {
      PinnedTableView<F, ?> parent = getPinnedParent();
      if (parent != null) {
         // A pinned view's pin location is the on-screen origin of the parent's header canvas.
         return parent.getCanvasPanel().getHeaderCanvas().getLocationOnScreen();
      }
      return super.getPinLocation();
   }

   @Override
   protected JComponent getPinParent() {
      PinnedTableView<F, ?> parent = getPinnedParent();
      if (parent != null) {
         // For a pinned view, the parent's cache serves as the pin parent.
         return parent.getCache();
      }
      return super.getPinParent();
   }

   @Override
   public void setRowHeight(int rowHeight) {
      PinnedTableView<F, ?> pinnedChild = getPinnedChild();
      // The child receives the new height before this view applies it.
      if (pinnedChild != null) {
         pinnedChild.setRowHeight(rowHeight);
      }

      super.setRowHeight(rowHeight);
   }

   @Override
   protected int getRowCount() {
      PinnedTableView<F, ?> parent = getPinnedParent();
      if (parent != null) {
         // A pinned view reports the parent's row count, not the number of pinned rows.
         return parent.getRowCount();
      }
      return super.getRowCount();
   }

   @Override
   protected boolean moveRow(int fromRowIndex, int toRowIndex) {
      PinnedTableView<F, ?> pinnedChild = getPinnedChild();
      if (pinnedChild != null) {
         // The same move is applied to the pinned child before this view moves the row.
         pinnedChild.moveRow(fromRowIndex, toRowIndex);
      }

      return super.moveRow(fromRowIndex, toRowIndex);
   }

   @Override
   public boolean isPinned() {
      PinnedTableView<F, ?> parent = getPinnedParent();
      if (parent != null) {
         return parent.isPinned();
      }
      return super.isPinned();
   }

   @Override
   protected ZoomablePanel getViewport() {
      PinnedTableView<F, ?> parent = getPinnedParent();
      if (parent != null) {
         // A pinned view uses its parent view as the viewport.
         return parent;
      }

      return super.getViewport();
   }

   @Override
   public void cleanup() {
      // This view is cleaned up before its pinned child.
      super.cleanup();

      PinnedTableView<F, ?> pinnedChild = getPinnedChild();
      if (pinnedChild != null) {
         pinnedChild.cleanup();
      }
   }

   @Override
   protected boolean isDragEnabled() {
      return !isPinnedMode() && super.isDragEnabled();
   }

   @Override
   protected Point getPointFromEvent(MouseEvent e) {
      PinnedTableView<F, ?> parent = getPinnedParent();
      if (parent != null) {
         Point point = e.getPoint();
         // Subtract the header's top offset that getRowBounds adds, so the y is in row
         // coordinates; e.g. y 75 with an offset of 30 gives 45.
         point.translate(0, -parent.getHeaderInfo().getTopOffset());
         return point;
      }
      return super.getPointFromEvent(e);
   }

   @Override
   public boolean isShowing() {
      PinnedTableView<F, ?> parent = getPinnedParent();
      if (parent != null) {
         // A pinned view counts as showing exactly when its parent does.
         return parent.isShowing();
      }
      return super.isShowing();
   }

   // View this pinned view belongs to, or null if this is not a pinned view
   private PinnedTableView<F, ?> getPinnedParent() {
      PinnedRowCache<F, ?, ?, ?> parent = getCache().getParentCache();
      if (parent != null) {
         return parent.getView();
      }
      return null;
   }

   // View that shows the rows pinned from this view, or null if nothing was pinned yet
   private PinnedTableView<F, ?> getPinnedChild() {
      PinnedRowCache<F, ?, ?, ?> child = getCache().getPinnedChild();
      if (child != null) {
         return child.getView();
      }
      return null;
   }

   private boolean isPinnedMode() {
      // True only for a cache whose isPinned override returns true, since the base cache returns
      // false.
      return getCache().isPinned();
   }

   @Override
   public TableView getDataModel() {
      // The data model, selection model and container are all the same cache.
      return getCache();
   }

   @Override
   protected StyledCellRenderer createRowHandler() {
      // Both the row handler and the renderer come from createRowRenderer, so overriding it
      // changes both.
      return createRowRenderer();
   }

   @Override
   public InteractionBar getInteraction() {
      // The interaction bar is the PinnedToolbar built by createPinnedBar.
      return getPinnedBar();
   }

   @Override
   protected InteractionBar createInteractionHelper() {
      return createPinnedBar();
   }

   @Override
   protected CellRendererBase createRenderer() {
      return createRowRenderer();
   }

   @Override
   public Display getSelectionModel() {
      return getCache();
   }

   @Override
   public Panel getContainer() {
      return getCache();
   }
}

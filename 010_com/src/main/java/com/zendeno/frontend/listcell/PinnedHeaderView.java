/*
 * Extends the table header so that, once rows are pinned, it grows by the pinned view's header
 * height and paints the pinned view's content in that extra strip below the regular header.
 * Sizing, painting and tooltips all ask the owning table view's cache for its pinned child cache
 * and pinned row count. With no child cache, or a count of zero, each falls back to the plain
 * header behaviour. On the first paint that finds pinned rows, it wires the pinned view's input
 * listeners and the cache's mouse listener to the canvas.
 */
package com.zendeno.frontend.listcell;

import com.welneria.framework.gui.zoom.ZoomCanvas;
import com.zendeno.core.data.DataRecord;
import com.zendeno.frontend.views.ProfileContext;
import com.zendeno.frontend.histogram.AxisRenderer;
import com.zendeno.frontend.histogram.ChartModel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.UIManager;

public class PinnedHeaderView<F extends ProfileContext, R extends DataRecord> extends AxisRenderer {
   /**
    * Set on the first paint that finds pinned rows so the canvas listeners are added only once;
    * nothing here clears it.
    */
   private boolean listenerInstalled;

   // Draws a horizontal line from x to the given end x in the label foreground color.
   public static void drawSeparator(Graphics2D g, int x, int y, int width) {
      Color oldColor = g.getColor();
      g.setColor(UIManager.getColor("Label.foreground"));
      g.drawLine(x, y, width, y);
      // Restore the caller's color so later drawing with the same Graphics is unaffected.
      g.setColor(oldColor);
   }

   public PinnedHeaderView(PinnedTableView<F, R> tableView) {
      super(tableView);
   }

   public PinnedTableView<F, R> getTableView() {
      // Relies on the owner being the PinnedTableView handed to the constructor.
      return (PinnedTableView<F, R>) super.getOwner();
   }

   @Override
   public String getToolTipAt(Point point) {
      PinnedRowCache<F, ?, ?, ?> cache = getPinnedCache();
      if (cache == null || !hasPinnedRows()) {
         return super.getToolTipAt(point);
      }
      else {
         // With pinned rows, the pinned view answers for the same point.
         PinnedTableView<F, ?> pinnedView = cache.getView();
         return pinnedView.getToolTipAt(point);
      }
   }

   @Override
   public Dimension getPreferredSize() {
      Dimension dimension = super.getPreferredSize();
      // getPinnedHeight is zero while nothing is pinned, so the header keeps its normal size until
      // the first row is pinned.
      dimension.height += getPinnedHeight();
      return dimension;
   }

   private int getPinnedHeight() {
      PinnedRowCache<F, ?, ?, ?> cache = getPinnedCache();
      if (cache == null || !hasPinnedRows()) {
         return 0;
      }
      else {
         PinnedTableView<F, ?> pinnedView = cache.getView();
         return pinnedView.getHeaderHeight();
      }
   }

   @Override
   public void paint(ZoomCanvas canvas, Graphics2D g) {
      super.paint(canvas, g);

      PinnedRowCache<F, ?, ?, ?> cache = getPinnedCache();
      if (cache != null && hasPinnedRows()) {
         if (!listenerInstalled) {
            PinnedTableView<F, ?> pinnedView = cache.getView();
            pinnedView.attachInputListeners(canvas);
            canvas.addMouseListener(cache.getCanvasMouseListener());
            listenerInstalled = true;
         }

         // the pinned rows are painted below the regular header
         g.translate(0, getHeight());

         // After the translate, y 0 is the top of the pinned strip and the strip is as tall as the
         // pinned view's header.
         PinnedTableView<F, ?> pinnedView = cache.getView();
         int height = pinnedView.getHeaderHeight();

         Rectangle bounds = g.getClipBounds();
         int minX = bounds.x;
         int maxX = minX + bounds.width;
         // Limit drawing to the pinned strip, keeping the x range of the clip that was already
         // set.
         g.setClip(new Rectangle(minX, 0, maxX, height));

         // The pinned view's content canvas paints into this header's Graphics rather than into
         // its own component.
         pinnedView.getCanvasPanel().getContentCanvas().paintContent(g);

         // The separator sits on the strip's last pixel row, height - 1.
         drawSeparator(g, minX, height - 1, maxX);
      }
   }

   private boolean hasPinnedRows() {
      return getTableView().getCache().getPinnedRowCount() > 0;
   }

   private PinnedRowCache<F, ?, ?, ?> getPinnedCache() {
      return getTableView().getCache().getPinnedChild();
   }

   @Override
   public ChartModel getOwner() {
      // Returns the same table view that getTableView casts to, so callers using the base type get
      // it as the ChartModel.
      return getTableView();
   }
}

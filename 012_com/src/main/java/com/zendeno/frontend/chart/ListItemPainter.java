/*
 * Paints the visible rows of a ListChart: the clip bounds give the first and last row, and each
 * row gets its background from the chart. When a model element exists, its ProfileEntry label is
 * drawn over the background. Rows past the model size still get a background.
 */
package com.zendeno.frontend.chart;

import com.nortatec.ViewComponent;
import com.zendeno.core.data.ProfileEntry;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.ListModel;

public class ListItemPainter extends ChartComponent {
  private ListChart viewport;

  public ListItemPainter(ListChart chart) {
    super(chart);
    this.viewport = chart;
  }

  protected void paintContent(ViewComponent parent, Graphics2D g) {
    Rectangle rect = g.getClipBounds();
    int firstRow = viewport.getFirstRow(rect);
    int lastRow = viewport.getLastRow(rect);
    paintRows(parent, g, firstRow, lastRow);
  }

  private void paintRows(ViewComponent parent, Graphics2D g, int firstRow, int lastRow) {
    int rowHeight = viewport.getRowHeight();
    int width = parent.getWidth();

    Rectangle origClip = g.getClipBounds();
    Rectangle newClip = g.getClipBounds();
    // Text is clipped 16 pixels short of the right edge.
    newClip.width -= 16;

    ListModel model = viewport.getModel();

    FontMetrics metrics = g.getFontMetrics();
    int textInset = metrics.getDescent() + metrics.getLeading();
    for (int row = firstRow; row < lastRow; row++) {
      int y = row * rowHeight;
      // Translating to the row top lets the background use row-local coordinates; the translation
      // and clip are undone at the end of each row.
      g.translate(0, y);
      boolean validRow = row < model.getSize();
      viewport.paintRowBackground(g, row, width, 0, -1, -1, validRow);
      if (validRow) {
        ProfileEntry entry = (ProfileEntry) model.getElementAt(row);
        // The clip is in untranslated coordinates, so the translation is briefly removed while
        // setting it.
        g.translate(0, -y);
        g.setClip(newClip);
        g.translate(0, y);
        String label = entry.getLabel();
        // Baseline is the row height minus descent and leading, e.g. 18 - 4 - 1 = 13.
        g.drawString(label, 4, rowHeight - textInset);
      }
      g.translate(0, -y);
      g.setClip(origClip);
    }
  }
}

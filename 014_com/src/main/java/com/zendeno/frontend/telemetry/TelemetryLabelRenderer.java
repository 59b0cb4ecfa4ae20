/*
 * Paints the label area of each telemetry row: the base label, then two right-aligned captions in
 * a smaller font. The upper caption shows the row's scale maximum (its nice step) and the lower
 * one shows the value for zero. The preferred width adds the upper caption's width, measured on an
 * off-screen JLabel, plus padding. hitTest rebuilds a row's label rectangle from its list index
 * and the timeline's row height.
 */
package com.zendeno.frontend.telemetry;

import com.welneria.framework.gui.tree.TreeSymbols;
import com.zendeno.core.data.ChartRow;
import com.zendeno.frontend.views.widgets.chart.RowLabelRenderer;
import com.zendeno.frontend.views.widgets.chart.TrackChart;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

import javax.swing.JLabel;

public class TelemetryLabelRenderer
    extends RowLabelRenderer {
  private static final int LABEL_PADDING = 10;
  /**
   * Used only for its font and to measure caption text. The constructor shrinks its font to 80%,
   * so a 12pt default becomes 9.6pt.
   */
  private JLabel measureLabel = new JLabel();

  public TelemetryLabelRenderer(TelemetryTimelineView timeLine) {
    super(timeLine);
    Font labelFont = measureLabel.getFont();
    measureLabel.setFont(labelFont.deriveFont(labelFont.getSize() * 0.8f));
  }

  protected TelemetryTimelineView getTimeline() {
    return (TelemetryTimelineView) super.getChart();
  }

  @Override
  public void paintLabel(ChartRow row, Graphics2D g2, int y, int renderedWidth) {
    // paint the row background behind the label
    getTimeline().paintRowBackground(g2, 0, g2.getClipBounds().width, 0, -1, -1, true, false);
    super.paintLabel(row, g2, y, renderedWidth);
  }

  @Override
  protected void paintLabelContent(ChartRow row, Graphics2D g2, int renderedLabelWidth, int renderedWidth) {
    super.paintLabelContent(row, g2, renderedLabelWidth, renderedWidth);
    // Captions are aligned to whichever is wider, the chart component or the clip width minus 2,
    // then moved left by renderedWidth.
    int minLabelX = getTimeline().getChartPane().getChartComponent().getWidth();
    int fullWidth = Math.max(minLabelX, g2.getClipBounds().width - 2);
    int xPos = fullWidth - renderedWidth;
    // The upper caption carries the nice-step label and the lower one carries the zero detail.
    drawLabel(g2, xPos, getLabelText(row), true);
    drawLabel(g2, xPos, getDetailText(row), false);
  }

  private void drawLabel(Graphics2D g2, int xPos, String text, boolean upper) {
    Font labelFont = g2.getFont();
    g2.setFont(measureLabel.getFont());
    FontMetrics metrics = g2.getFontMetrics();
    // The text is placed so that it ends exactly at xPos.
    int labelX = xPos - metrics.stringWidth(text);
    int labelY;
    if (upper) {
      // The upper baseline sits one pixel below the font's leading plus ascent, just under the top
      // edge.
      labelY = metrics.getLeading() + metrics.getAscent() + 1;
    } else {
      // The lower baseline sits near the content height, raised by the descent so descenders stay
      // inside it.
      labelY = getTimeline().getContentHeight() - metrics.getDescent() + metrics.getLeading() + 1;
    }
    g2.drawString(text, labelX, labelY);
    // The caller's font is restored so later painting is not drawn in the small caption font.
    g2.setFont(labelFont);
  }

  @Override
  public int getLabelGap() {
    return 6;
  }

  @Override
  public Dimension getPreferredLabelSize(ChartRow row) {
    Dimension superSize = super.getPreferredLabelSize(row);
    // Widens the base size by the caption width plus padding, so the label column fits the upper
    // caption.
    superSize.width += getExtraWidth(row);
    return superSize;
  }

  @Override
  protected int getExtraWidth(ChartRow row) {
    measureLabel.setText(getLabelText(row));
    // Example: a caption measuring 40 pixels gives an extra width of 50.
    return measureLabel.getPreferredSize().width + LABEL_PADDING;
  }

  private String getLabelText(ChartRow row) {
    return ((TelemetryRow) row).getLabel();
  }

  private String getDetailText(ChartRow row) {
    return ((TelemetryRow) row).getDetail();
  }

  @Override
  protected String getDisplayText(ChartRow row) {
    String label = super.getDisplayText(row);
    // Expandable rows are wrapped in braces, with the expanded or collapsed marker after a colon.
    return row.isExpandable()
        ? '{' + label + ':' + (row.isExpanded() ? TreeSymbols.EXPANDED_MARKER : TreeSymbols.COLLAPSED_MARKER) + '}'
        : label;
  }

  public boolean hitTest(TelemetryRow row, int xPos, int yPos) {
    Dimension size = getLabelSize(row);
    int rowHeight = getTimeline().getRowHeight();
    // The label is centred vertically in its row. Example: row height 100, index 2 and label
    // height 20 give a yOffset of 200 + 50 - 10 = 240, so the label spans 240 to 260.
    int yOffset = rowHeight * getTimeline().getModel().getRowList().indexOf(row) + rowHeight / 2 - size.height / 2;
    int yMin = yOffset;
    int yMax = yOffset + size.height;
    int xMin = getLabelX();
    int xMax = xMin + size.width;
    // Comparisons are strict, so points exactly on the rectangle's edges do not count as hits.
    return yPos > yMin && yPos < yMax && xPos > xMin && xPos < xMax;
  }

  @Override
  protected TrackChart getChart() {
    return getTimeline();
  }
}

/*
 * Shows a bar histogram from bins that subclasses fill through populateBins, which also returns
 * each bar's pixel width. rebuild clears and refills the bins, takes the largest count, at least
 * 10, as the vertical maximum, and relayouts the canvas. Painting, hover snapping and row tooltips
 * all locate bins by value with findBin, which accepts only non-empty bins. The toolbar holds a
 * "log" toggle bound to the presenter's settings action.
 */
package com.zendeno.frontend.histogram;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.views.ProfileContext;
import com.zendeno.frontend.graph.actions.AbstractRowAction;
import com.zendeno.frontend.ui.toolbar.controls.ToggleWrapper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

public abstract class HistogramView<F extends ProfileContext> extends ViewBase<F>
{
  /**
   * start is inclusive and end exclusive, except that a bin with start equal to end holds exactly
   * that one value; count is filled in by populateBins.
   */
  public static class Bin
  {
    public long count;
    private long start;
    private long end;

    public Bin(long start, long end)
    {
      this.start = start;
      this.end = end;
    }

    public long getStart()
    {
      return start;
    }

    public long getEnd()
    {
      return end;
    }

    @Override public String toString()
    {
      return "Bin: start " + start + " end " + end + " count " + count;
    }
  }

  private static final int BAR_MAX_WIDTH = 50;
  private static final int LABEL_GAP = 10;
  protected static final int ROW_HEIGHT = 20;
  private static final int MIN_BAR_HEIGHT = 2;

  private static final Color BAR_COLOR = GuiUtils.toLightOrDarkColor(new Color(128, 0, 0));
  private static final Color SELECTED_BAR_COLOR = GuiUtils.toLightOrDarkColor(new Color(180, 0, 0));
  private static final Color OUTLINE_COLOR = GuiUtils.toLightOrDarkColor(new Color(128, 128, 128));

  private List<Bin> bins = new ArrayList<Bin>();
  /**
   * Never below 10, so a chart with tiny counts keeps a vertical range of at least 10.
   */
  private long maxCount = 10;
  private int binWidth;
  private JToggleButton toggleButton;

  protected HistogramView(HistogramPresenter<F, ?> presenter)
  {
    super(presenter);
  }

  public HistogramPresenter<F, ?> getController()
  {
    return (HistogramPresenter<F, ?>) super.getDisplay();
  }

  protected abstract int populateBins(List<Bin> bins);

  protected abstract String getGroupTitle();

  protected abstract String getValueTitle();

  @Override protected void initComponents()
  {
    super.initComponents();

    AbstractRowAction action = getController().getSettings();
    toggleButton = createToggleButton(action);
    toggleButton.setText("log");
    ToolbarAction.applyTooltip(toggleButton, action);
  }


  @Override protected boolean isFilterActive()
  {
    return getController().isFilterEnabled();
  }

  protected void reload()
  {
    rebuild();
    updateAxes();
    repaintChart();
  }

  /**
   * Bins are rebuilt only when the base class reports a single selection.
   */
  @Override protected boolean handleSelection(int x, int y)
  {
    boolean single = super.handleSelection(x, y);
    if (single)
      rebuild();

    return single;
  }

  @Override protected void onDataChanged()
  {
    rebuild();
    getCanvas().resetView();
  }

  public void addToolbarControls(Box box)
  {
    if (hasZoomControls())
    {
      addComponent(getZoomInButton(), box);
      addComponent(getZoomOutButton(), box);
      box.add(Box.createHorizontalStrut(5));
      addComponent(getZoomResetButton(), box);
    }
  }

  protected void addComponent(JComponent component, Box box)
  {
    component.putClientProperty(ToggleWrapper.KEY, true);
    box.add(component);
  }

  @Override protected String getAxisTitle()
  {
    return "";
  }

  @Override protected int getMaxBarWidth()
  {
    return BAR_MAX_WIDTH;
  }

  @Override public void exportData(PrintWriter writer, File directory)
  {
  }

  @Override protected JPanel createContentPanel()
  {
    return getChartPanel();
  }

  @Override protected boolean isHistogram()
  {
    return true;
  }

  @Override protected long getDefaultMaxValue()
  {
    return 10;
  }

  @Override protected long getMaxValue()
  {
    return maxCount;
  }

  @Override protected boolean isStacked()
  {
    return false;
  }

  @Override protected int getItemWidth()
  {
    return binWidth + 1;
  }

  public JToggleButton getToggleButton()
  {
    return toggleButton;
  }

  /**
   * row is a value position, not an index; null is returned when no non-empty bin holds it. The
   * bin's pixel width is turned into a value span, and the position is rounded to a multiple of
   * half that span. For example, width 10 at scale 100 gives a half span of 500, so 1320 becomes
   * 1500 and the title reads "1500 ± 500" once formatted.
   */
  @Override public RowComponent createRowComponent(int row, ChartModel model)
  {
    Bin bin = findBin(row);
    if (bin == null)
      return null;

    JPanel panel = new JPanel(new MigLayout("insets 0"));
    panel.setOpaque(false);
    double scaled = binWidth * getScale();
    double halfBucketSize = scaled / 2;
    double midPoint = Math.round(1.0f * row / halfBucketSize) * halfBucketSize;
    String midString = formatValue((int) midPoint);

    String title;
    if (!midString.isEmpty())
      title = midString + " ± " + formatRange((int) halfBucketSize);
    else
      title = formatPosition(row, 0);

    if (!title.isEmpty())
    {
      JLabel titleLabel = new JLabel(title);
      String groupTitle = getGroupTitle();
      if (groupTitle != null)
        panel.add(new JLabel(groupTitle + ":"), "split");
      panel.add(titleLabel, "wrap unrel");
    }

    panel.add(new JLabel(getValueTitle() + ":"), "split");
    panel.add(new JLabel(String.valueOf(bin.count)), "wrap");
    return new RowComponent(panel);
  }

  @Override protected void populateToolbar(Box box)
  {
    box.add(new ToggleWrapper(toggleButton, false));
    box.add(Box.createHorizontalStrut(5));
    super.populateToolbar(box);
  }

  /**
   * The pointer is mapped to a value, then to its bin's midpoint and back to a pixel one right of
   * it; null when no non-empty bin is under it.
   */
  @Override protected Point snapPoint(Point p)
  {
    if (p == null)
      return null;

    int selected = midValueOf(toValue(p.x));
    if (selected < 0)
      return null;

    int bucketStart = toPixel(selected) + 1;

    return new Point(bucketStart, p.y);
  }

  private int midValueOf(int value)
  {
    Bin bin = findBin(value);
    if (bin == null)
      return -1;

    if (bin.start == bin.end)
      return (int) bin.start;
    else
      return (int) Math.round((bin.end + bin.start) / 2.0);
  }

  /**
   * Returns the first bin in list order that holds the value and has a non-zero count; a matching
   * empty bin is passed over and the search goes on.
   */
  private Bin findBin(int value)
  {
    for (Bin bin : bins)
    {
      // A bin with equal start and end holds a single value, so its end is inclusive
      if (value >= bin.start && (bin.start == bin.end ? value <= bin.end : value < bin.end))
      {
        if (bin.count > 0)
        {
          return bin;
        }
      }
    }
    return null;
  }

  @Override protected void paintData(Graphics2D g, int start, int end, List<Runnable> overlays)
  {
    int priorEnd = 0;
    for (Bin bin : bins)
    {
      // Bins wholly outside the visible value range are skipped.
      if (bin.end < start || bin.start > end)
        continue;

      int x = (int) (bin.start / getScale());
      int w = binWidth;
      // Shorten a bar that would overlap the previous one
      if (x < priorEnd)
      {
        w = (x + w) - priorEnd;
        x = priorEnd;
      }
      priorEnd = x + w;

      int y = toY(bin.count);
      int h = getChartHeight() - y;
      // A zero-height bar is raised to 2 pixels above the baseline so it stays visible.
      if (h == 0)
      {
        h = MIN_BAR_HEIGHT;
        y -= h;
      }

      Color oldColor = g.getColor();
      int selected = getHoverPosition();
      // A bar is highlighted when the hover position falls within [x, x + w).
      g.setColor(selected >= x && selected < x + w ? SELECTED_BAR_COLOR : BAR_COLOR);
      g.fillRect(x, y, w, h);
      g.setColor(OUTLINE_COLOR);
      g.drawRect(x, y, w, h);
      g.setColor(oldColor);
    }
  }

  private void rebuild()
  {
    bins.clear();
    // populateBins returns the bar width in pixels, which getItemWidth, paintData and
    // createRowComponent all use.
    binWidth = populateBins(bins);

    computeMaxCount();

    updateRange();
    getCanvas().getContent().invalidate();
    getCanvas().revalidate();
  }

  protected int getBinWidth()
  {
    return binWidth;
  }

  private void computeMaxCount()
  {
    maxCount = 10;
    for (Bin bin : bins)
    {
      maxCount = Math.max(maxCount, bin.count);
    }
  }

  /**
   * posX is a bin index; false is returned past the last bin. The bin start is converted to the
   * metric's base unit and rounded, and it is added before the count.
   */
  public boolean addBinDetails(int posX, List<String> data)
  {
    double timeBase = (Double) getUnitScales().get(getMetricKind().getBaseUnit());
    if (posX >= bins.size())
      return false;
    Bin bin = bins.get(posX);
    data.add(String.valueOf(Math.round(bin.start / timeBase)));
    data.add(String.valueOf(bin.count));
    return true;
  }

  @Override public Display getDisplay()
  {
    return getController();
  }

  @Override public Panel getPanel()
  {
    return getController();
  }
}

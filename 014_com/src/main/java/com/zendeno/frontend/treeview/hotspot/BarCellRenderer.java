/*
 * Renders a delta as text beside a horizontal bar scaled to the visible value range: positive
 * values are dark red to the right of a zero line, and negative ones dark green to its left. The
 * model calls setRange with the rows' extremes, and setValue must supply each row's delta before
 * rendering, because both the text and the bar come from that field. Rendering stores the bar
 * geometry in fields that the inner icon paints and that writeCell reuses for HTML export.
 */
package com.zendeno.frontend.treeview.hotspot;

import com.welneria.framework.export.HtmlExportUtil;
import com.welneria.framework.export.HtmlExportable;
import com.welneria.framework.gui.TableSupport;
import com.zendeno.frontend.f.b.aggregation.DeltaFormatter;
import com.zendeno.frontend.f.b.aggregation.ValueDelta;
import com.zendeno.frontend.table.ValueCollector;
import com.zendeno.frontend.ui.widgets.value.ValueKind;
import com.zendeno.view.config.difference.DifferenceDisplayType;
import com.zendeno.view.config.option.UnitScale;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.io.File;
import java.io.PrintWriter;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

public class BarCellRenderer extends TableSupport.StyledCellRenderer implements HtmlExportable, ValueCollector  {

  private static final int BAR_MAX_WIDTH = 150;

  private static final int ICON_HEIGHT = 16;

  /**
   * Row height of a freshly built JTable, used as the icon height; since BAR_HEIGHT is five pixels
   * shorter, BAR_TOP is ceil(2.5) = 3, which centres the bar vertically.
   */
  private static final int ROW_HEIGHT = new JTable().getRowHeight();

  private static final int BAR_HEIGHT = ROW_HEIGHT - 5;

  private static final int BAR_TOP = (int) Math.ceil(0.5f * (ROW_HEIGHT - BAR_HEIGHT));

  private static final Color POSITIVE_COLOR = new Color(128, 0, 0);

  private static final Color NEGATIVE_COLOR = new Color(0, 128, 0);

  private SpotTableModel owner;

  private ValueKind valueFormat;

  private DifferenceDisplayType valueType = DifferenceDisplayType.VALUES;

  private UnitScale settings = null;

  private int barLength;

  private int positiveWidth;

  private int barOffset;

  private BarIcon barIcon;

  private ValueDelta value;

  private long minValue = -1;

  private long maxValue = 1;

  private boolean leftAligned = true;

  private int textWidth = 0;

  /**
   * Share of the bar width reserved for negative values, -min / (max - min); for min -50 and max
   * 150 this is 0.25.
   */
  private float ratio = 0;

  private int barTotalWidth;

  private boolean showValues = true;

  private TableColumn column;

  private JLabel label;

  /**
   * When non-null, this decides whether the bar is drawn in place of leftAligned; setValue resets
   * it to null, so it holds for one value only.
   */
  private Boolean overrideShowValues;

  public BarCellRenderer(SpotTableModel owner, ValueKind format) {
    super(2, false, true);
    this.owner = owner;
    this.valueFormat = format;
    barIcon = new BarIcon();
    label = new DefaultTableCellRenderer();
    setIconTextGap(5);
    setHorizontalTextPosition(SwingConstants.TRAILING);
  }

  public DifferenceDisplayType getValueType() {
    return valueType;
  }

  @Override
  public void addString(List<String> s, String title) {
    String name = valueFormat.getUnitName();
    if (name.length() > 0) {
      name = " (" + name + ")";
    }
    s.add(title + " Difference" + name);
    s.add(title + " Base" + name);
  }

  @Override
  public void addValue(List<String> s, Object value) {
    ValueDelta delta = (ValueDelta) value;
    s.add(String.valueOf(delta.getDifference()));
    s.add(String.valueOf(delta.getBase()));
  }

  @Override
  public void writeCell(PrintWriter writer, File base) {
    String barColor = HtmlExportUtil.createColorImage(barLength >= 0 ? POSITIVE_COLOR : NEGATIVE_COLOR, base);
    String background = HtmlExportUtil.createColorImage(Color.WHITE, base);

    // Converts the last rendered pixel geometry to the 150-pixel export scale: with barTotalWidth
    // 1000, an offset of 500 and a bar of -200 give a 75-pixel white spacer followed by a 30-pixel
    // bar.
    int l = (int) (1.0f * barOffset / barTotalWidth * BAR_MAX_WIDTH);
    int w = (int) (1.0f * Math.abs(barLength) / barTotalWidth * BAR_MAX_WIDTH);

    HtmlExportUtil.writeImage(writer, background, l, ICON_HEIGHT, true);
    HtmlExportUtil.writeImage(writer, barColor, w, ICON_HEIGHT, true);
  }

  public void setValueType(DifferenceDisplayType valueType) {
    this.valueType = valueType;
  }

  public void setSettings(UnitScale settings) {
    this.settings = settings;
  }

  public void setShowValues(boolean b) {
    showValues = b;
  }

  public void setLeftAligned(boolean leftAligned) {
    this.leftAligned = leftAligned;
    setHorizontalAlignment(leftAligned ? SwingConstants.LEFT : SwingConstants.RIGHT);
  }

  public void setColumn(TableColumn column) {
    this.column = column;
  }

  public void setRange(long min, long max, long vMin, long vMax) {
    minValue = min;
    maxValue = max;
    long range = -min + max;
    if (range == 0) {
      ratio = 0f;
    } else {
      ratio = -1f * min / range;
    }

    // Text width is measured with the current value type, format, settings and showValues, so
    // callers set those first, as SpotTableModel.filterRows does with setValueFormat.
    updateTextWidth(vMin, vMax);
  }

  private void updateTextWidth(long min, long max) {
    setIcon(null);
    label.setText(DeltaFormatter.formatDelta(new ValueDelta(0, max), valueType, valueFormat, settings, showValues, true));
    textWidth = label.getPreferredSize().width;
    label.setText(DeltaFormatter.formatDelta(new ValueDelta(0, min), valueType, valueFormat, settings, showValues, true));
    textWidth = Math.max(textWidth, label.getPreferredSize().width);
  }

  public ValueKind getValueFormat() {
    return valueFormat;
  }

  public void setValueFormat(ValueKind valueFormat) {
    this.valueFormat = valueFormat;
  }

  public void setValue(ValueDelta value) {
    this.value = value;
    overrideShowValues = null;
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object v, boolean isSelected, boolean hasFocus, int row, int column) {
    super.getTableCellRendererComponent(table, v, isSelected, hasFocus, row, column);

    if (v != null) {
      setIcon(null);

      // The text and the bar use the value field set by setValue; the cell object v only decides
      // whether anything is drawn.
      String text = DeltaFormatter.formatDelta(value, valueType, valueFormat, settings, showValues, false);
      setText(text);

      long plainValue = DeltaFormatter.valueForMode(value, valueType);

      boolean show;
      if (this.overrideShowValues != null) {
        show = overrideShowValues;
      } else {
        show = leftAligned;
      }
      if (show) {
        TableColumn barColumn = this.column;
        if (owner != null && owner.getDifferenceColumn() != null) {
          barColumn = owner.getDifferenceColumn();
        }
        if (owner != null && owner.isTreeMode()) {
          barTotalWidth = 1000;
        } else {
          // Bar space is what remains of the difference column after the widest text, two
          // icon-text gaps and one pixel for the zero line.
          barTotalWidth = barColumn.getWidth() - textWidth - 2 * getIconTextGap() - 1;
        }

        // Splits the width by ratio: with barTotalWidth 200 and ratio 0.25, positive values get
        // 150 pixels and negative values get 50.
        int rangePositive = (int) (barTotalWidth * (1f - ratio));
        int rangeNegative = barTotalWidth - rangePositive;

        if (plainValue > 0) {
          barLength = (int) (1.0f * plainValue / maxValue * rangePositive);
        } else {
          // Zero and negative values land here and give a non-positive length; for example, -25
          // with minValue -50 and 50 pixels gives -25. A zero value with minValue 0 gives NaN,
          // which the int cast turns into 0.
          barLength = (int) (-1.0f * plainValue / minValue * rangeNegative);
        }

        // The zero line sits after the negative space; positive bars start one pixel right of it
        // and negative bars end at it, so -25 with positiveWidth 50 starts at 25.
        positiveWidth = rangeNegative;
        barOffset = barLength > 0 ? positiveWidth + 1 : positiveWidth + barLength;

        setIcon(barIcon);
      }
    }
    return this;
  }

  public void setShowValuesOverride(Boolean b) {
    this.overrideShowValues = b;
  }

  private class BarIcon implements Icon {

    @Override
    public int getIconWidth() {
      // The icon spans the negative space, the one-pixel zero line and any positive bar; negative
      // bars fit inside positiveWidth.
      return positiveWidth + 1 + Math.max(0, barLength);
    }

    @Override
    public int getIconHeight() {
      return ROW_HEIGHT;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
      Graphics2D g2d = (Graphics2D) g;
      g2d.setColor((barLength >= 0 ? POSITIVE_COLOR : NEGATIVE_COLOR));
      g2d.fillRect(x + barOffset, y + BAR_TOP, Math.abs(barLength), BAR_HEIGHT);
      g2d.setColor(Color.DARK_GRAY);
      g2d.drawLine(x + positiveWidth, y, x + positiveWidth, y + getIconHeight());
    }
  }
}

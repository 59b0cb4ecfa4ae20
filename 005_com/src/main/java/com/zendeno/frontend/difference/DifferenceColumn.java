/*
 * Table column showing how each class's measured value changed against a baseline. ValueFormatter
 * formats the change as a delta, using the class monitor settings and the ClassAllocationModel's
 * statistics unit and scale. A row's baseline entry is looked up in the model's getSizeSettings
 * map. Rows without a baseline show n/a or a delta from zero, depending on the comparison
 * settings. Sorting recomputes the same differences and orders rows by value or by ratio, signed
 * or absolute, following the display type and diff column order settings.
 */
package com.zendeno.frontend.difference;

import com.welneria.framework.gui.CellRenderers;
import com.welneria.framework.gui.quicksearch.SearchCellRenderer;
import com.google.common.primitives.Floats;
import com.google.common.primitives.Longs;
import com.zendeno.core.model.ClassData;
import com.zendeno.core.model.Context;
import com.zendeno.frontend.d.display.ValueFormatter;
import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.allocation2.Messages2;
import com.zendeno.frontend.allocation2.ClassAllocationModel;
import com.zendeno.frontend.table.bar.ClassStatsView;
import com.zendeno.frontend.table.bar.column.AbstractColumnBase;
import com.zendeno.config.ConfigManager;
import com.zendeno.view.settings.ClassMonitorViewSettings;
import com.zendeno.views.options.DifferenceDisplayType;
import com.zendeno.views.options.OrderType;
import com.zendeno.display.units.ScaleOption;

import java.util.Map;

import javax.swing.SwingConstants;

public class DifferenceColumn extends AbstractColumnBase {

  /**
   * Returns rhs divided by lhs, or 0 when both are zero and positive infinity when only lhs is
   * zero. For example, ratio(4, 2) is 0.5.
   */
  public static float ratio(long lhs, long rhs) {
    if (lhs == 0L && rhs == 0L) {
      return 0f;
    } else if (lhs == 0L) {
      return Float.POSITIVE_INFINITY;
    } else {
      return 1f * rhs / lhs;
    }
  }

  public DifferenceColumn(ClassAllocationModel tree) {
    super(Messages2.getMessage("difference.column"), tree);
  }

  protected ClassAllocationModel getTree() {
    return (ClassAllocationModel) super.getColumnSet();
  }

  @Override
  public Object getValue(Context rowObject) {
    return formatItem((ClassData) rowObject);
  }

  @Override
  public ColumnBase.TotalMode getTotalMode() {
    return ColumnBase.TotalMode.DISPLAY;
  }

  @Override
  public Object getDisplayValue() {
    // The total row compares the model's current total against getCountSettings as its baseline
    // value.
    return formatDelta(getTree().getCurrentTotal(), getTree().getCountSettings());
  }

  @Override
  protected SearchCellRenderer createDefaultRenderer() {
    return new CellRenderers.LabelCellRenderer(SwingConstants.RIGHT, false, true);
  }

  @Override
  public ColumnType getType() {
    return ColumnType.CUSTOM;
  }

  @Override
  public int getPreferredWidth() {
    return 150;
  }

  private String formatItem(ClassData item) {
    // The lookup returns null for a class with no baseline entry, and formatDifference handles
    // that case.
    return formatDifference((ClassData) getTree().getSizeSettings().get(item), item);
  }

  public String formatDifference(ClassData lhs, ClassData item) {
    long rhs = getTree().measure(item);
    if (lhs == null) {
      if (isNaShown()) {
        return "n/a";
      } else {
        StringBuilder sb = new StringBuilder();
        // With no baseline and n/a hidden, the full current value is formatted as a delta from a
        // base of zero.
        ValueFormatter.appendDelta(sb,
            rhs,
            0,
            getFormatter().getDifferenceDisplayType(),
            getValueFormat(),
            getUnits());
        return sb.toString();
      }
    } else {
      return formatDelta(rhs, getTree().measure(lhs));
    }
  }

  private String formatDelta(long rhs, long lhs) {
    // The base passed to the formatter is lhs. For example, rhs 120 and lhs 100 give a distance of
    // 20 on a base of 100.
    long distance = rhs - lhs;
    StringBuilder sb = new StringBuilder();
    ValueFormatter.appendDelta(sb,
        distance,
        lhs,
        getFormatter().getDifferenceDisplayType(),
        getValueFormat(),
        getUnits());
    return sb.toString();
  }

  private ClassMonitorViewSettings getFormatter() {
    return ConfigManager.getInstance().getProbeConfig().getClassMonitorViewSettings();
  }

  private ScaleOption getUnits() {
    return getTree().getScaleOption();
  }

  private StatisticsUnit getValueFormat() {
    return getTree().getStatisticsUnit();
  }

  @Override
  public int compare(Context rowObject1, Context rowObject2) {
    ClassAllocationModel tree = getTree();

    Map<Context, ClassData> lookup = tree.getSizeSettings();
    ClassData item1 = lookup.get(rowObject1);
    ClassData item2 = lookup.get(rowObject2);

    // Current values come from measureRow, and baselines come from the map through
    // valueOrSentinel, so compare mirrors the formatted text.
    long rhs1 = tree.measureRow(rowObject1);
    long rhs2 = tree.measureRow(rowObject2);
    long lhs1 = valueOrSentinel(tree, item1);
    long lhs2 = valueOrSentinel(tree, item2);
    long t1 = rhs1 - lhs1;
    long t2 = rhs2 - lhs2;

    ClassMonitorViewSettings formatter = getFormatter();
    OrderType orderType = formatter.getDiffColumnOrder();
    // In VALUES mode the raw differences are compared. With t1 = -30 and t2 = 20, ABSOLUTE order
    // ranks row 2 below row 1 (20 < 30), while signed order ranks row 1 below row 2.
    if (formatter.getDifferenceDisplayType() == DifferenceDisplayType.VALUES) {
      if (orderType == OrderType.ABSOLUTE) {
        return Longs.compare(
            Math.abs(t1),
            Math.abs(t2));
      } else {
        return Longs.compare(t1, t2);
      }
    } else {
      // ratio(lhs, t) is the difference divided by the baseline. A baseline of 100 with a
      // difference of 20 gives 0.2, and a zero baseline with a non-zero difference gives positive
      // infinity.
      float r1 = ratio(lhs1, t1);
      float r2 = ratio(lhs2, t2);
      if (orderType == OrderType.ABSOLUTE) {
        return Floats.compare(
            Math.abs(r1),
            Math.abs(r2));
      } else {
        return Floats.compare(r1, r2);
      }
    }
  }

  private long valueOrSentinel(ClassAllocationModel tree, ClassData item) {
    if (item == null) {
      // Rows without a baseline entry sort to one end when n/a is shown
      if (isNaShown()) {
        // The sentinel depends on the model's reverse flag. Since compare subtracts it from the
        // current value, the row gets a very large difference of the opposite sign.
        return getTree().isReverseOrder() ? Integer.MIN_VALUE : Integer.MAX_VALUE;
      } else {
        // With n/a hidden, a missing baseline counts as zero, which matches the delta-from-zero
        // text shown in the cell.
        return 0L;
      }
    } else {
      return tree.measure(item);
    }
  }

  private boolean isNaShown() {
    // The n/a setting is read from the comparison settings of the model's owner.
    return getTree().getOwner().getComparisonSettings().isShowNotAvailable();
  }

  @Override
  protected ClassStatsView getColumnSet() {
    return getTree();
  }
}

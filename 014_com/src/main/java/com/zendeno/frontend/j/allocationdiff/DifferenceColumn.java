/*
 * Table column that shows, for each class row, how its count in the current recording differs from
 * its matching baseline entry, and sorts rows by that difference. The baseline partner of a row is
 * looked up in the view's baseline map, and a row with no partner is treated as having a baseline
 * of 0. The text comes from ValueFormatter.appendDifference, using the display type from the
 * session's class monitor settings and the view's value kind and unit scale. compare works on raw
 * longs and floats, so sorting does not depend on the formatted text. The footer aggregate formats
 * the view's current and baseline totals the same way.
 */
package com.zendeno.frontend.j.allocationdiff;

import com.welneria.framework.gui.TableSupport;
import com.welneria.framework.gui.quicksearch.HighlightTableCellRenderer;
import com.google.common.primitives.Floats;
import com.google.common.primitives.Longs;
import com.zendeno.core.calltree.ClassRef;
import com.zendeno.core.calltree.ObjectStats;
import com.zendeno.frontend.widgets.ValueFormatter;
import com.zendeno.frontend.ui.widgets.format.ValueKind;
import com.zendeno.frontend.table.ColumnDefinition;
import com.zendeno.frontend.table.ColumnSortType;
import com.zendeno.frontend.views.analysis.objects.ObjectTableView;
import com.zendeno.frontend.views.analysis.objects.columns.AbstractColumn;
import com.zendeno.frontend.views.recorded.RecordedObjectsView;
import com.zendeno.view.ClassMonitorSettings;
import com.zendeno.view.config.difference.DifferenceDisplayType;
import com.zendeno.view.config.option.OrderingMode;
import com.zendeno.view.config.option.UnitScale;

import java.util.Map;

import javax.swing.SwingConstants;

public class DifferenceColumn extends AbstractColumn
{
	/**
	 * Returns dividend divided by divisor, which gives the change relative to the old value when
	 * called as ratio(previous, delta): ratio(200, 50) is 0.25. A zero divisor yields positive
	 * infinity whatever the sign of the dividend, and 0 over 0 yields 0, so the result is never
	 * NaN.
	 */
	public static float ratio(long divisor, long dividend)
	{
		if (divisor == 0 && dividend == 0)
			return 0;
		if (divisor == 0)
			return Float.POSITIVE_INFINITY;
		return 1f * dividend / divisor;
	}

	public DifferenceColumn(RecordedObjectsView view)
	{
		super("Difference", view);
	}

	protected RecordedObjectsView getModel()
	{
		return (RecordedObjectsView) super.getTableView();
	}

	@Override
	public Object getValue(ObjectStats mi)
	{
		// Rows are cast to ClassRef, so every row passed to this column must be one.
		return formatValue((ClassRef) mi);
	}

	@Override
	public ColumnDefinition.CalculationMode getCalculationMode()
	{
		return ColumnDefinition.CalculationMode.DISPLAY;
	}

	@Override
	public Object getAggregate()
	{
		// The delta is current total minus baseline total, and the baseline total is passed as the
		// reference value: totals of 120 and 100 give a delta of 20 against 100.
		return formatDelta(getModel().getCurrentTotal(), getModel().getBaselineTotal());
	}

	@Override
	protected ColumnSortType getType()
	{
		return ColumnSortType.CUSTOM;
	}

	@Override
	protected int getDefaultWidth()
	{
		return 150;
	}

	@Override
	protected HighlightTableCellRenderer createRenderer()
	{
		return new TableSupport.StyledCellRenderer(SwingConstants.RIGHT, false, true);
	}

	private String formatValue(ClassRef cls)
	{
		return formatDifference((ClassRef) getModel().getBaselineMap().get(cls), cls);
	}

	/**
	 * With no baseline entry the full recorded count is reported as the difference against a
	 * reference of 0, so 40 new instances show as a difference of 40. Otherwise the delta is the
	 * count of cls minus the count of base.
	 */
	public String formatDifference(ClassRef base, ClassRef cls)
	{
		long recorded = getModel().getCount(cls);
		if (base == null)
		{
			StringBuilder sb = new StringBuilder();
			ValueFormatter.appendDifference(sb, recorded, 0, getFormatSettings().getDifferenceDisplayType(), getFormatter(), getDisplayUnit());
			return sb.toString();
		}
		else
			return formatDelta(recorded, getModel().getCount(base));
	}

	private String formatDelta(long valueA, long valueB)
	{
		long delta = valueA - valueB;
		StringBuilder sb = new StringBuilder();
		ValueFormatter.appendDifference(sb, delta, valueB, getFormatSettings().getDifferenceDisplayType(), getFormatter(), getDisplayUnit());
		return sb.toString();
	}

	private ClassMonitorSettings getFormatSettings()
	{
		return getSessionFrame().getSessionConf().getClassMonitorSettings();
	}

	private UnitScale getDisplayUnit()
	{
		return getModel().getUnitScale();
	}

	private ValueKind getFormatter()
	{
		return getModel().getValueKind();
	}

	@Override
	public int compare(ObjectStats a, ObjectStats b)
	{
		RecordedObjectsView model = getModel();
		Map lookup = model.getBaselineMap();
		
		ClassRef baseA = (ClassRef) lookup.get(a);
		ClassRef baseB = (ClassRef) lookup.get(b);
		long measuredA = model.getCurrentCount(a);
		long measuredB = model.getCurrentCount(b);
		// A class missing from the baseline counts as 0 previous instances, so its difference
		// equals its current count.
		long previousA = baseA == null ? 0 : model.getCount(baseA);
		long previousB = baseB == null ? 0 : model.getCount(baseB);
		
		long absoluteA = measuredA - previousA;
		long absoluteB = measuredB - previousB;
		
		int result;
		ClassMonitorSettings settings = getFormatSettings();
		OrderingMode mode = settings.getDifferenceMode();
		// VALUES sorts by the raw delta and any other display type by the delta relative to the
		// baseline. ABSOLUTE ordering compares magnitudes, so a delta of -30 ranks above +20,
		// while other modes keep the sign and -30 ranks below +20.
		if (settings.getDifferenceDisplayType() == DifferenceDisplayType.VALUES)
			if (mode == OrderingMode.ABSOLUTE)
				result = Longs.compare(Math.abs(absoluteA), Math.abs(absoluteB));
			else
				result = Longs.compare(absoluteA, absoluteB);
		else
		{
			// With a baseline of 0 the relative change is positive infinity, which Floats.compare
			// places above every finite value.
			float relativeA = ratio(previousA, absoluteA);
			float relativeB = ratio(previousB, absoluteB);
			if (mode == OrderingMode.ABSOLUTE)
				result = Floats.compare(Math.abs(relativeA), Math.abs(relativeB));
			else
				result = Floats.compare(relativeA, relativeB);
		}
		return result;
	}

	@Override
	protected ObjectTableView getTableView()
	{
		return getModel();
	}
}

/*
 * Three-column sortable table model for hot spots: name, inherent metric and invocation metric,
 * with subclasses supplying values, titles and column types for each row object. filterRows drops
 * rows the frame disallows and, unless zero values are shown, rows whose inherent total is zero.
 * While doing so it gathers value ranges for the inherent renderer and totals exposed through
 * getSelfTotals and getChildTotals. The display mode and zero-value flag come from loadSettings,
 * which the constructor calls, and they also decide how the inherent column sorts. Each column has
 * one renderer shared by all rows, and getValueAt reconfigures it for the cell being fetched.
 */
package com.zendeno.frontend.hotspot;

import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.comparison.ui.cpu.ValueMetric;
import com.zendeno.frontend.cardviews.ColumnType;
import com.zendeno.frontend.table.SortableTableModel;
import com.zendeno.model.ui.CalltreeSettings;
import com.zendeno.model.ui.ScaleSettings;
import com.zendeno.model.ui.ViewPanel;
import com.zendeno.ui.options.UnitScale;
import com.zendeno.ui.settings.SortType;
import com.sylanex.widgets.core.Renderers;
import com.sylanex.widgets.core.text.SearchMatcher;

import java.util.ArrayList;
import java.util.Comparator;

import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public abstract class HotSpotTableModel extends SortableTableModel {

	protected static final int COLUMN_COUNT = 3;
	private static final int ROW_HEIGHT = 50;

	protected static final int NAME_COLUMN = 0;
	protected static final int INHERENT_COLUMN = 1;
	protected static final int INVOCATIONS_COLUMN = 2;

	private static final int NAME_COLUMN_WIDTH = 300;
	private static final int INHERENT_COLUMN_WIDTH = 400;
	private static final int INVOCATIONS_COLUMN_WIDTH = 100;

	private Renderers.LabelRenderer nameRenderer;
	private MetricRenderer inherentRenderer;
	private MetricRenderer invocationsRenderer;

	private TableColumn inherentColumn;

	private HotSpotTableView view;

	private SortType displayMode;
	private boolean showZeroValues;
	private ValueMetric selfTotals;
	private ValueMetric childTotals;

	public HotSpotTableModel(HotSpotTableView view) {
		super(view);
		this.view = view;
		// The renderers must exist before loadSettings runs, because it sets the display mode and
		// scale on them.
		nameRenderer = new Renderers.LabelRenderer(2, false, true);
		inherentRenderer = new MetricRenderer(this, null);
		invocationsRenderer = new MetricRenderer(this, null);
		this.invocationsRenderer.setBarsVisible(false);
		this.invocationsRenderer.setPercentVisible(false);
		// Precondition: at this point the view's settings must be both CalltreeSettings and
		// ScaleSettings.
		loadSettings();
	}

	@Override
	protected boolean matchesRow(Object row, String criteria) {
		String name = getName(row);
		return SearchMatcher.matches(name, criteria, false);
	}

	public TableColumn getInherentColumn() {
		return inherentColumn;
	}

	public ValueMetric getSelfTotals() {
		return selfTotals;
	}

	public ValueMetric getChildTotals() {
		return childTotals;
	}

	public MetricRenderer getInherentRenderer() {
		return inherentRenderer;
	}

	public void setInherentRenderer(MetricRenderer inherentRenderer) {
		this.inherentRenderer = inherentRenderer;
	}

	public MetricRenderer getInvocationsRenderer() {
		return invocationsRenderer;
	}

	public void setInvocationsRenderer(MetricRenderer invocationsRenderer) {
		this.invocationsRenderer = invocationsRenderer;
	}

	@Override
	public Object getValueAt(int row, int column) {
		// A row index past the filtered row count returns null instead of throwing.
		if (row >= getRowCount())
			return null;

		// All rows share the name renderer, so its highlight text is reset on every fetch; only
		// the selected row shows the search highlight.
		if (row == this.selectedRow) {
			nameRenderer.setHighlightText(getHighlightText());
		} else {
			nameRenderer.setHighlightText(null);
		}

		Object item = getRow(row);

		switch (column) {
		case NAME_COLUMN:
			return getName(item);

		case INHERENT_COLUMN:
			return prepareCell(getInherentValue(item), inherentRenderer, getInherentMetric(), null);

		case INVOCATIONS_COLUMN:
			return prepareCell(getInvocationValue(item), invocationsRenderer, getInvocationMetric(), null);

		default:
			throw new IllegalArgumentException("column " + column);
		}
	}

	/**
	 * Loads this cell's value, column type and selection flag into the shared renderer and returns
	 * the value unchanged. Both callers pass null for isSelected.
	 */
	protected Object prepareCell(ValueMetric value, MetricRenderer renderer, ColumnType type, Boolean isSelected) {
		renderer.setColumnType(type);
		renderer.setValue(value);
		renderer.setSelected(isSelected);
		return value;
	}

	@Override
	public int getColumnCount() {
		return COLUMN_COUNT;
	}

	@Override
	public String getColumnName(int column) {
		switch (column) {
		case NAME_COLUMN:
			return getNameColumnTitle();

		case INHERENT_COLUMN:
			return getInherentColumnTitle();

		case INVOCATIONS_COLUMN:
			return getInvocationsColumnTitle();

		default:
			throw new IllegalArgumentException("column " + column);
		}
	}

	@Override
	public TableCellRenderer createRenderer(int column) {
		switch (column) {
		case NAME_COLUMN:
			return nameRenderer;

		case INHERENT_COLUMN:
			return inherentRenderer;

		case INVOCATIONS_COLUMN:
			return invocationsRenderer;

		default:
			throw new IllegalArgumentException("column " + column);
		}
	}

	protected abstract ValueMetric getInherentValue(Object item);

	protected abstract ValueMetric getInvocationValue(Object item);

	protected abstract String getName(Object item);

	protected abstract String getNameColumnTitle();

	protected abstract String getInherentColumnTitle();

	protected abstract String getInvocationsColumnTitle();

	protected abstract ColumnType getInherentMetric();

	protected abstract ColumnType getInvocationMetric();

	@Override
	protected TableColumn createColumn(int column) {
		// Keeps the inherent column so getInherentColumn can return it; the field stays null until
		// the table creates that column.
		TableColumn tableColumn = super.createColumn(column);
		if (column == INHERENT_COLUMN)
			inherentColumn = tableColumn;
		return tableColumn;
	}

	@Override
	protected Comparator<Object> createComparator() {
		return new RowComparator();
	}

	@Override
	protected ArrayList<?> filterRows(ArrayList<?> rows) {
		ArrayList<Object> allowedRows = new ArrayList<Object>();
		SnapshotComparisonFrame frame = view.getFrame();

		// The minimums start at 0, so they stay 0 unless some value is negative, and the maximums
		// never fall below 0.
		long maxInherent = 0;
		long minInherent = 0;
		long maxInherentTotal = 0;
		long minInherentTotal = 0;
		long child1 = 0;
		long child2 = 0;
		long self1 = 0;
		long self2 = 0;
		for (Object row : rows) {
			String rowName = getName(row);
			if (!frame.isAllowed(rowName))
				continue;
			ValueMetric inherent = getInherentValue(row);
			// The children value of the inherent metric serves as the row's inherent total, for
			// both the zero check and the value range.
			long inherentTotal = inherent.getChildren();
			if (inherentTotal == 0 && !showZeroValues)
				continue;

			allowedRows.add(row);

			long value;
			switch (displayMode) {
			case VALUES:
				value = inherentTotal;
				break;

			case PERCENTAGES:
				// Percent mode stores hundredths as a long: 12.345 percent becomes 1234 after
				// truncation. An infinite percent counts as 0.
				float percent = inherent.getPercent();
				if (Float.isInfinite(percent)) {
					value = 0;
				} else {
					value = (long) (percent * 100);
				}
				break;

			default:
				throw new AssertionError(displayMode);
			}

			maxInherent = Math.max(maxInherent, value);
			minInherent = Math.min(minInherent, value);
			maxInherentTotal = Math.max(maxInherentTotal, inherentTotal);
			minInherentTotal = Math.min(minInherentTotal, inherentTotal);

			// Example: two rows with inherent (self 3, children 10) and (self 2, children 5) give
			// self1 5 and self2 15, so selfTotals becomes (5, 20). The invocation sums below build
			// childTotals the same way.
			self1 += inherent.getSelf();
			self2 += inherent.getChildren();

			ValueMetric invocations = getInvocationValue(row);
			child1 += invocations.getSelf();
			child2 += invocations.getChildren();
		}

		inherentRenderer.setColumnType(getInherentMetric());
		invocationsRenderer.setColumnType(getInvocationMetric());

		// The ranges cover only the rows that passed the filters.
		inherentRenderer.setRange(minInherent, maxInherent, minInherentTotal, maxInherentTotal);

		selfTotals = new ValueMetric(self1, self1 + self2);
		childTotals = new ValueMetric(child1, child1 + child2);

		return allowedRows;
	}

	@Override
	protected int getColumnWidth(int column) {
		switch (column) {
		case NAME_COLUMN:
			return NAME_COLUMN_WIDTH;

		case INHERENT_COLUMN:
			return INHERENT_COLUMN_WIDTH;

		case INVOCATIONS_COLUMN:
			return INVOCATIONS_COLUMN_WIDTH;

		default:
			throw new IllegalArgumentException("column " + column);
		}
	}

	@Override
	protected int getMinColumnWidth(int column) {
		// Every column gets the same minimum width of 50.
		switch (column) {

		default:
			return 50;
		}
	}

	@Override
	protected int getMaxColumnWidth(int column) {
		// Only the invocations column has a cap.
		switch (column) {
		case INVOCATIONS_COLUMN:
			return 1000;

		default:
			return -1;
		}
	}

	@Override
	protected int defaultSortColumn() {
		return INHERENT_COLUMN;
	}

	/**
	 * Reads the display mode, zero-value flag and unit scale from the view's settings and passes
	 * them to the renderers. The mode and flag take effect the next time filterRows and the
	 * comparator run.
	 */
	public void loadSettings() {
		ViewPanel viewPanel = view.getSettings();
		// A null panel passes both casts but fails on the next method call.
		CalltreeSettings settings = (CalltreeSettings) viewPanel;
		displayMode = settings.getDifferenceDisplayType();
		showZeroValues = settings.isShowZeroValues();
		inherentRenderer.setDisplayMode(displayMode);
		UnitScale scale = ((ScaleSettings) viewPanel).getScale();
		inherentRenderer.setScale(scale);
		invocationsRenderer.setScale(scale);
	}

	public boolean isSelectionEnabled() {
		return view.isSelectable();
	}

	public class RowComparator implements Comparator<Object> {
		@Override
		public int compare(Object o1, Object o2) {
			return compareRows(o1, o2, getSortColumn());
		}

		/**
		 * compareLongs and compareFloats return -1 when the first value is larger, so the
		 * ascending order lists larger values first and the descending order reverses that. Ties
		 * on the inherent or invocations column fall back to the name. That recursive call already
		 * applies the direction sign, and the outer return applies it again, so names break ties
		 * in ascending order whichever direction is set.
		 */
		private int compareRows(Object o1, Object o2, int forColumn) {
			int comp = 0;

			switch (forColumn) {
			case NAME_COLUMN:
				String name1 = getName(o1);
				String name2 = getName(o2);
				// A null name on either side makes the pair compare equal.
				if (name1 == null || name2 == null)
					return 0;
				comp = name1.compareTo(name2);
				break;

			case INHERENT_COLUMN:
				switch (displayMode) {
				case VALUES:
					comp = compareLongs(getInherentValue(o1).getChildren(), getInherentValue(o2).getChildren());
					break;

				case PERCENTAGES:
					comp = compareFloats(getInherentValue(o1).getPercent(), getInherentValue(o2).getPercent());
					break;

				default:
					throw new AssertionError(displayMode);
				}
				if (comp == 0) {
					comp = compareRows(o1, o2, 0);
				}
				break;

			case INVOCATIONS_COLUMN:
				comp = compareLongs(getInvocationValue(o1).getChildren(), getInvocationValue(o2).getChildren());
				if (comp == 0) {
					comp = compareRows(o1, o2, 0);
				}
				break;

			}

			// Any column other than the three known ones leaves comp at 0.
			return comp * (isSortDescending() ? -1 : 1);
		}

		@Override
		public boolean equals(Object obj) {
			return obj == this;
		}

		protected int compareLongs(long value1, long value2) {
			if (value1 > value2)
				return -1;
			if (value1 < value2)
				return 1;
			return 0;
		}

		private int compareFloats(float value1, float value2) {
			if (value1 > value2)
				return -1;
			if (value1 < value2)
				return 1;
			return 0;
		}

	}

}

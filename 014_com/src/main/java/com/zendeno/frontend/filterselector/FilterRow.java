/*
 * Adapts a FilterConfig to a JIDE grid row with two columns, TYPE and NAME. The Enum-typed cell
 * hooks at the bottom cast to FilterColumn and delegate to the protected methods. Only top-level
 * rows can be edited, and nested rows are drawn on a grey background. Edits go through setValue,
 * which listens to the element only while the change is made, so that its property events reach
 * the owning panel's modified(). Name edits are validated first: blank names are rejected, and so
 * are profiled core packages under dynamic instrumentation.
 */
package com.zendeno.frontend.filterselector;

import com.welneria.framework.gui.list.table.ListTableRow;
import com.welneria.framework.gui.list.table.ValidationContext;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.Row;
import com.jidesoft.validation.ValidationResult;
import com.zendeno.core.calltree.FilterLevel;
import com.zendeno.core.recording.MethodRecordingType;
import com.zendeno.filter.FilterConfig;
import com.zendeno.filter.FilterType;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

/**
 * JIDE grid row that represents an individual filter.
 */
public class FilterRow extends ListTableRow implements PropertyChangeListener {
	/**
	 * Both styles are shared by all rows. The root style keeps the defaults, and the child style
	 * gets its light grey background in the static block.
	 */
	private static final CellStyle rootStyle = new CellStyle();
	private static final CellStyle childStyle = new CellStyle();

	static {
		childStyle.setBackground(new Color(235, 235, 235));
	}

	private FilterConfig element;
	private FilterSelectorPanel owner;

	public FilterRow(FilterConfig element, FilterSelectorPanel owner) {
		this.element = element;
		this.owner = owner;
	}

	/**
	 * Returns the filter configuration object for this row.
	 *
	 * @return The filter configuration object.
	 */
	public FilterConfig getElement() {
		return element;
	}

	/**
	 * An unhandled column throws with the column title in the message, because
	 * FilterColumn.toString returns the title.
	 */
	protected Object getValue(FilterColumn column) {
		switch (column) {
			case TYPE:
				return element.getType();
			case NAME:
				return element.getName();
		}
		throw new RuntimeException(column.toString());
	}

	protected void setValue(Object value, FilterColumn column) {
		// The listener is attached only around this change, so property events fired by the
		// element at any other time do not call modified().
		element.addPropertyChangeListener(this);
		switch (column) {
			case TYPE:
				FilterType type = (FilterType) value;
				element.setType(type);
				// A type change on a group is copied to every child filter. The grid is then told
				// the children changed so their type cells repaint. Events from the child elements
				// have a different source, so propertyChange ignores them.
				if (hasChildren()) {
					for (FilterRow child : (List<FilterRow>) (List) getChildren()) {
						child.getElement().setType(type);
					}
					notifyChildrenUpdated(getChildRows());
				}
				break;
			case NAME:
				element.setName((String) value);
				break;
			default:
				throw new RuntimeException(column.toString());
		}
		element.removePropertyChangeListener(this);
	}

	private List<? extends Row> getChildRows() {
		return getChildren();
	}

	@Override
	protected Class<FilterColumn> getColumnType() {
		return FilterColumn.class;
	}

	/**
	 * Both columns follow the same rule: only level 0 rows are editable, so group members always
	 * take the group's values.
	 */
	protected boolean isEditable(FilterColumn column) {
		return isRoot();
	}

	private boolean isRoot() {
		return getLevel() == 0;
	}

	protected ValidationResult validate(Object oldValue, Object newValue, FilterColumn column, ValidationContext context) {
		switch (column) {
			case NAME:
				// Whitespace-only input trims to length 0 and fails, e.g. "  " gives "Please enter
				// a non-empty package or class name.", or "group name" for a GroupRow.
				String className = ((String) newValue).trim();
				if (className.length() == 0) {
					return createError("Please enter a non-empty " + getItemName() + '.');
				} else {
					// Java core packages cannot be profiled with dynamic instrumentation
					if (element.getType() == FilterType.PROFILED && owner.getSession().getMethodRecordingType()
							== MethodRecordingType.DYNAMIC_INSTRUMENTATION && FilterLevel.isExcludedClass(className, FilterLevel.DEFAULT)) {
						return createError("The selected package is a Java core " +
								"package that cannot be instrumented by ZendeNo.");
					}
				}
				break;
		}
		// TYPE values and names that pass the checks above are accepted.
		return ValidationResult.OK;
	}

	protected String getItemName() {
		return "package or class name";
	}

	protected CellStyle getStyle(FilterColumn column) {
		return isRoot() ? rootStyle : childStyle;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getSource() == element) {
			owner.modified();
		}
	}

	@Override
	protected CellStyle getCellStyle(Enum column) {
		return getStyle((FilterColumn) column);
	}

	@Override
	protected ValidationResult validateCell(Object oldValue, Object newValue, Enum column, ValidationContext context) {
		return validate(oldValue, newValue, (FilterColumn) column, context);
	}

	@Override
	protected boolean isCellEditable(Enum column) {
		return isEditable((FilterColumn) column);
	}

	@Override
	protected void setCellValue(Object value, Enum column) {
		setValue(value, (FilterColumn) column);
	}

	@Override
	protected Object getCellValue(Enum column) {
		return getValue((FilterColumn) column);
	}
}

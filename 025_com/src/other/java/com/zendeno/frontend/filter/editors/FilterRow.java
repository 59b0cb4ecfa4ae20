/*
 * Table row that exposes one FilterRule through the type and name columns. The generic row hooks
 * for cell value, validation, editability and style forward to per-column methods here, and
 * GroupRow overrides some of those methods. Only top-level rows can be edited and use the plain
 * style; members of a group get a light background and are read-only.
 */
package com.zendeno.frontend.filter.editors;

import com.welneria.framework.gui.Colors;
import com.grid.tree.EnumRow;
import com.grid.tree.ExpandableTablePane;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.Row;
import com.jidesoft.validation.ValidationResult;
import com.zendeno.config.filter.FilterType;
import com.zendeno.config.filter.FilterRule;
import com.zendeno.core.recording.MethodRecordingType;
import com.zendeno.core.model.FilterLevel;
import com.zendeno.frontend.FrontendMessages;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

public class FilterRow extends EnumRow<FilterColumn> implements PropertyChangeListener {
    /**
     * Shared styles: top-level rows use an unmodified default style, and child rows use the light
     * background set in the static block.
     */
    private static final CellStyle ROOT_STYLE = new CellStyle();
    private static final CellStyle CHILD_STYLE = new CellStyle();

    static {
        CHILD_STYLE.setBackground(Colors.LIGHT_BACKGROUND);
    }

    private FilterRule filter;
    /**
     * The owning panel. It receives change notices and gives access to the session's
     * instrumentation type during validation.
     */
    private FilterPanel panel;

    public FilterRow(FilterRule filter, FilterPanel panel) {
        this.filter = filter;
        this.panel = panel;
    }

    public FilterRule getFilter() { return filter; }

    private List<? extends Row> getChildRows() {
        return getChildren();
    }

    @Override protected Class<FilterColumn> getEnumType() {
        return FilterColumn.class;
    }

    protected Object getValue(FilterColumn column) {
        switch (column) {
            case TYPE:
                return filter.getType();
            case NAME:
                return filter.getName();
            default:
                // With two columns both handled above, this branch is reached only if a constant
                // is added to FilterColumn without a case here.
                throw new RuntimeException(column.toString());
        }
    }

    protected void setValue(Object object, FilterColumn column) {
        // The row listens to its rule only while the edit is applied. Any change event the rule
        // fires meanwhile reaches propertyChange and marks the panel modified, and no listener
        // stays attached afterwards.
        filter.addChangeListener(this);
        switch (column) {
            case TYPE:
                FilterType scope = (FilterType) object;
                filter.setType(scope);
                // Changing a group's type pushes the new type down to every member rule and then
                // refreshes the child rows: setting a group to PROFILED makes all of its members
                // PROFILED.
                if (hasChildren()) {
                    for (FilterRow child : (List<FilterRow>) (List) getChildren())
                        child.getFilter().setType(scope);
                    notifyChildrenUpdated(getChildRows());
                }
                break;
            case NAME:
                filter.setName((String) object);
                break;
            default:
                throw new RuntimeException(column.toString());
        }
        filter.removeChangeListener(this);
    }

    /**
     * The column is not considered: level-0 rows are fully editable, and group members cannot be
     * edited at all.
     */
    protected boolean isEditable(FilterColumn column) {
        return isTopLevel();
    }

    private boolean isTopLevel() {
        return getLevel() == 0;
    }

    protected ValidationResult validate(Object row, Object value, FilterColumn column, ExpandableTablePane tablePanel) {
        switch (column) {
            case NAME:
                // The name is trimmed only for this check; setValue stores the value exactly as
                // typed.
                String name = ((String) value).trim();
                if (name.length() == 0) return error(emptyMessage());
                // A PROFILED name is rejected when the session uses dynamic instrumentation and
                // the name falls under the default filtered level. Other types and modes accept
                // any non-empty name.
                if (filter.getType() == FilterType.PROFILED &&
                        panel.getHost().getSessionContext().getSessionConf().getInstrumentationType() == MethodRecordingType.DYNAMIC_INSTRUMENTATION &&
                        FilterLevel.isFiltered(name, FilterLevel.DEFAULT))
                    return error("The selected package is a Java core package that cannot be instrumented by ZendeNo.");
                break;
        }
        return ValidationResult.OK;
    }

    protected String emptyMessage() {
        return FrontendMessages.getMessage("enter.non.empty.package.or.class.alert");
    }

    protected CellStyle styleFor(FilterColumn column) {
        return isTopLevel() ? ROOT_STYLE : CHILD_STYLE;
    }

    @Override public void propertyChange(PropertyChangeEvent event) {
        // Events from any other source are ignored.
        if (event.getSource() == filter)
            panel.modified();
    }

    @Override protected CellStyle createCellStyle(FilterColumn column) {
        return styleFor((FilterColumn) column);
    }

    @Override protected ValidationResult checkValue(Object row, Object value, FilterColumn column, ExpandableTablePane tablePanel) {
        return validate(row, value, (FilterColumn) column, tablePanel);
    }

    @Override protected boolean isEditableColumn(FilterColumn column) {
        return isEditable((FilterColumn) column);
    }

    @Override protected void setCellValue(Object object, FilterColumn column) {
        setValue(object, (FilterColumn) column);
    }

    @Override protected Object getCellValue(FilterColumn column) {
        return getValue((FilterColumn) column);
    }
}

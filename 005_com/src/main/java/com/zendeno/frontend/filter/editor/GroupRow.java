/*
 * Binds one filter configuration to a row of the filter editor grid, where its rule type and name
 * are shown and edited. Each edit runs between beginEdit and endEdit on the configuration, and a
 * type change is copied to the configuration of every child row. Property change events whose
 * source is that configuration mark the owning FilterPanel as modified. Only rows at tree level
 * zero are editable, and a new name is checked before it is accepted.
 */
package com.zendeno.frontend.filter.editor;

import com.welneria.framework.gui.ThemeColors;
import com.welneria.framework.gui.grid.table.AbstractGridPanel;
import com.welneria.framework.gui.grid.table.EnumRow;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.Row;
import com.jidesoft.validation.ValidationResult;
import com.zendeno.core.calltree.request.MethodCallRecordingType;
import com.zendeno.core.model.FilterLevel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.filter.FilterConfig;
import com.zendeno.filter.FilterRuleType;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

public class GroupRow extends EnumRow<FilterColumn> implements PropertyChangeListener {
    /**
     * Shared by all rows; the static block gives errorStyle the error background and leaves
     * normalStyle unchanged.
     */
    private static final CellStyle normalStyle = new CellStyle();
    private static final CellStyle errorStyle = new CellStyle();

    static {
        errorStyle.setBackground(ThemeColors.ERROR_BACKGROUND);
    }

    private FilterConfig group;
    private FilterPanel parent;

    public GroupRow(FilterConfig group, FilterPanel parent) {
        this.group = group;
        this.parent = parent;
    }

    public FilterConfig getGroup() {
        return group;
    }

    @Override
    protected Object getCellValue(FilterColumn column) {
        // Only TYPE and NAME exist in FilterColumn; the default branch throws with the column
        // title as its message.
        switch (column) {
            case TYPE:
                return group.getType();

            case NAME:
                return group.getName();

            default:
                throw new RuntimeException(column.toString());
        }
    }

    @Override
    protected void setCellValue(Object value, FilterColumn column) {
        // The edit is bracketed by beginEdit and endEdit, with this row as the argument; endEdit
        // is not reached if the default branch throws.
        group.beginEdit(this);
        switch (column) {
            case TYPE:
                FilterRuleType type = (FilterRuleType) value;
                group.setType(type);
                // Changing a group's type rewrites the type of each child configuration so the
                // children keep the same type. The grid is then told that the child rows changed
                // so they redraw. Each child is cast to GroupRow here.
                if (hasChildren()) {
                    for (GroupRow groupRow : (List<GroupRow>) getChildRows()) {
                        groupRow.getGroup().setType(type);
                    }
                    notifyChildrenUpdated(getChildRows());
                }
                break;

            case NAME:
                group.setName((String) value);
                break;

            default:
                throw new RuntimeException(column.toString());
        }
        group.endEdit(this);
    }

    private List<? extends Row> getChildRows() {
        return getChildren();
    }

    @Override
    protected Class<FilterColumn> getEnumType() {
        return FilterColumn.class;
    }

    @Override
    protected boolean isEditableFor(FilterColumn column) {
        // Only allow editing for top level rows
        return isTopLevel();
    }

    private boolean isTopLevel() {
        return getLevel() == 0;
    }

    @Override
    protected ValidationResult validateValue(Object oldValue, Object newValue, FilterColumn column, AbstractGridPanel grid) {
        switch (column) {
            case NAME:
                // The name is trimmed only for these checks; for example "  " trims to "" and
                // fails with getAlertMessage, which GroupNode overrides.
                String candByteCodePath = ((String) newValue).trim();
                if (candByteCodePath.length() == 0) {
                    return errorResult(getAlertMessage());
                } else if (group.getType() == FilterRuleType.PROFILED
                        && parent.getContext().getRecordingSettings().getRecordingType() == MethodCallRecordingType.INSTRUMENTATION
                        && FilterLevel.isFiltered(candByteCodePath, FilterLevel.DEFAULT)) {
                    // Reached only for a PROFILED row while the recording type is INSTRUMENTATION
                    // and the trimmed name is filtered at FilterLevel.DEFAULT.
                    return errorResult("The selected package is a Java core package that cannot be instrumented by ZendeNo.");
                }
                break;
        }
        // Other columns, and names that pass both checks, are accepted.
        return ValidationResult.OK;
    }

    protected String getAlertMessage() {
        return FrontendMessages.getMessage("enter.non.empty.package.or.class.alert");
    }

    @Override
    protected CellStyle getCellStyle(FilterColumn column) {
        // Top-level rows use normalStyle; every nested row uses errorStyle.
        return isTopLevel() ? normalStyle : errorStyle;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Events from any other source are ignored.
        if (evt.getSource() == group) {
            parent.modified();
        }
    }
}

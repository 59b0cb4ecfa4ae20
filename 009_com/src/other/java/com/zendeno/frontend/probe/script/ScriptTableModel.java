/*
 * Table row that wraps one ConditionalScriptConfig and supplies its values for the two
 * ScriptColumn columns.
 */
package com.zendeno.frontend.probe.script;

import com.welneria.framework.gui.table.columns.EnumColumnRow;
import com.zendeno.script.ConditionalScriptConfig;

public class ScriptTableModel extends EnumColumnRow<ScriptColumn> {
    private ConditionalScriptConfig entry;

    public ScriptTableModel(ConditionalScriptConfig entry) {
        this.entry = entry;
    }

    public ConditionalScriptConfig getEntry() {
        return entry;
    }

    @Override
    protected Object getColumnValue(ScriptColumn column) {
        // The script column yields the entry itself, so ScriptCellRenderer can read its enabled
        // state and its display text. The edit column yields the enabled flag. The switch has no
        // default, so a new ScriptColumn constant will not compile until it is handled here.
        return switch (column) {
        case SCRIPT -> entry;
        case EDIT -> entry.isEnabled();
        };
    }

    @Override
    protected String getColumnText(ScriptColumn column) {
        switch (column) {
        case SCRIPT: return entry.getScript();
        default: return super.getColumnText(column);
        }
    }

    @Override
    protected boolean isColumnEnabled(ScriptColumn column) {
        if (column == ScriptColumn.EDIT) {
            return entry.isEnabled();
        }
        return super.isColumnEnabled(column);
    }

    @Override
    protected Class<ScriptColumn> getColumnType() {
        return ScriptColumn.class;
    }

}

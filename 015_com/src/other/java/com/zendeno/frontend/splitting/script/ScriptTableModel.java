/*
 * Wraps one SplitScript as a table row and answers the framework's per-column queries for value,
 * text and enabled state. The generic Enum overrides cast to ScriptColumn and delegate to typed
 * helpers. Each helper switches on the column and falls back to the base class for the columns it
 * does not handle.
 */
package com.zendeno.frontend.splitting.script;

import com.welneria.framework.gui.lists.table.ColumnRow;
import com.zendeno.config.split.SplitScript;

public class ScriptTableModel extends ColumnRow {

    // -----------------------------------------------------------------------
    // Private members
    // -----------------------------------------------------------------------

    private SplitScript script;


    // -----------------------------------------------------------------------
    // Constructors
    // -----------------------------------------------------------------------

    public ScriptTableModel(SplitScript script) {
        super();
        this.script = script;
    }


    // -----------------------------------------------------------------------
    // Other public methods
    // -----------------------------------------------------------------------

    public SplitScript getScript() {
        return script;
    }


    // -----------------------------------------------------------------------
    // Overrides in baseclass ColumnRow
    // -----------------------------------------------------------------------

    protected Object getValue(ScriptColumn column) {
        // SCRIPT yields the script object for ScriptCellRenderer, and EDIT yields its enabled
        // flag. With only these two constants the default branch is not reached; a further
        // constant would throw with its name.
        switch (column) {
            case SCRIPT:
                return script;
            case EDIT:
                return script.isEnabled();
            default:
                throw new IllegalArgumentException(column.name());
        }
    }

    protected String getLabel(ScriptColumn column) {
        switch (column) {
            case SCRIPT:
                // Only SCRIPT has text of its own; the default branch calls the base
                // implementation through super rather than the override below, so it does not
                // recurse.
                return script.getScriptText();
            default:
                return super.getColumnText(column);
        }
    }
    
    protected boolean isEnabled(ScriptColumn column) {
        if (column == ScriptColumn.EDIT) {
            return script.isEnabled();
        } else {
            return super.isColumnEnabled(column);
        }
    }

    @Override
    protected Class<ScriptColumn> getColumnType() {
        return ScriptColumn.class;
    }

    @Override
    protected String getColumnText(Enum e) {
        return getLabel((ScriptColumn) e);
    }

    @Override
    protected boolean isColumnEnabled(Enum e) {
        return isEnabled((ScriptColumn) e);
    }

    @Override
    protected Object getColumnValue(Enum e) {
        return getValue((ScriptColumn) e);
    }

}

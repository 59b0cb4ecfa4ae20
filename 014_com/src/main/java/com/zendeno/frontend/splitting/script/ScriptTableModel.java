package com.zendeno.frontend.splitting.script;

import com.welneria.framework.gui.list.table.AbstractTableEntry;
import com.zendeno.classpath.ScriptEntry;

/**
 * The script table model.
 */
public class ScriptTableModel extends AbstractTableEntry {
    private ScriptEntry script;

    /**
     * Constructor for the table model entry.
     *
     * @param script the script associated with the entry
     */
    public ScriptTableModel(ScriptEntry script) {
        this.script = script;
    }

    /**
     * Returns the script for the script table model.
     *
     * @return the script for the script table model
     */
    public ScriptEntry getScript() {
        return script;
    }

    /**
     * Returns the cell value for the column.
     *
     * @param column the column in the script table model entry
     * @return the cell value
     */
    protected Object valueFor(ScriptColumn column) {
        // SCRIPT yields the whole ScriptEntry so ScriptCellRenderer can read both its display text
        // and its enabled flag; EDIT yields a Boolean.
        switch (column) {
            case SCRIPT:
                return script;
            case EDIT:
                return script.isEnabled();
            default:
                // Reached only if a constant is added to ScriptColumn without a case here.
                throw new IllegalArgumentException(column.name());
        }
    }

    /**
     * Returns the cell text for the column.
     *
     * @param column the column in the script table model entry
     * @return the cell text for the column
     */
    protected String textFor(ScriptColumn column) {
        switch (column) {
            case SCRIPT:
                return script.getText();
            default:
                // Calls the superclass getText directly, not the override below, so this does not
                // recurse.
                return super.getText(column);
        }
    }

    /**
     * @return true if the cell component should be given the enabled look for the script table model entry column
     */
    protected boolean enabledFor(ScriptColumn column) {
        if (column == ScriptColumn.EDIT) {
            return script.isEnabled();
        } else {
            // Same here: super.isEnabled does not loop back into enabledFor.
            return super.isEnabled(column);
        }
    }

    /**
     * @return the class of the ScriptColumn enumeration
     */
    @Override
    protected Class<ScriptColumn> getEnumClass() {
        // getText, isEnabled and getValue cast their argument to ScriptColumn, which holds only
        // while this returns ScriptColumn.class.
        return ScriptColumn.class;
    }

    /**
     * Returns the cell text for the column.
     *
     * @param column the column in the table model
     * @return the cell text for the column
     */
    @Override
    protected String getText(Enum column) {
        return textFor((ScriptColumn) column);
    }

    /**
     * @param column the column
     * @return true if the cell component should be given the enabled look for the column
     */
    @Override
    protected boolean isEnabled(Enum column) {
        return enabledFor((ScriptColumn) column);
    }

    /**
     * Returns the cell value for the column.
     *
     * @param column the column in the script table model entry
     * @return the cell value
     */
    @Override
    protected Object getValue(Enum column) {
        return valueFor((ScriptColumn) column);
    }
}

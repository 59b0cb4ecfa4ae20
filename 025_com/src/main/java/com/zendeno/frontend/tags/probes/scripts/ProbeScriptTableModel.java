/*
 * The row model wrapping one SplitScript for the split script table. The script column yields the
 * script object itself, with its text as the label, and the edit column follows the script's
 * enabled flag.
 */
package com.zendeno.frontend.tags.probes.scripts;

import com.welneria.framework.gui.table.columns.ColumnTableModel;
import com.zendeno.config.splitting.SplitScript;

public class ProbeScriptTableModel extends ColumnTableModel<ProbeScriptColumn> {

    private SplitScript scriptObject;

    public ProbeScriptTableModel(SplitScript scriptObject) {
        this.scriptObject = scriptObject;
    }

    public SplitScript getScript() {
        return scriptObject;
    }

    protected Object getValue(ProbeScriptColumn column) {
        switch (column) {
            case SCRIPT:
                // Returns the object rather than its text, so ProbeScriptCellRenderer can read the
                // enabled state and the display text.
                return scriptObject;
            case EDIT:
                return scriptObject.isEnabled();
            default:
                // A ProbeScriptColumn constant without a case here throws when its value is
                // requested.
                throw new IllegalArgumentException(column.name());
        }
    }

    protected String labelFor(ProbeScriptColumn column) {
        switch (column) {
            case SCRIPT:
                return scriptObject.getScriptText();
            default:
                return super.labelFor(column);
        }
    }

    protected boolean isEnabledFor(ProbeScriptColumn column) {
        // The edit cell reports itself enabled only while the script is enabled.
        if (column == ProbeScriptColumn.EDIT) {
            return scriptObject.isEnabled();
        } else {
            return super.isEnabledFor(column);
        }
    }

    @Override
    protected Class<ProbeScriptColumn> getColumnClass() {
        return ProbeScriptColumn.class;
    }
}

/*
 * Specializes the probe selection dialog for script probes, supplying message texts, a fixed
 * preference key and a renderer that shows each probe by its name.
 */
package com.zendeno.frontend.calltree.actions;

import com.welneria.framework.gui.search.StyledCellRenderer;
import com.zendeno.settings.probes.ScriptProbe;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.bookmarks.CommonMessages;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class ScriptProbeSelector extends ProbeSelector<ScriptProbe> {
    /**
     * Fixed key handed to the base dialog through getPreferenceKey.
     */
    private static final String preferenceKey = "zendeno.customProbes.scriptProbes";

    public ScriptProbeSelector(Frontend frontend) {
        super(frontend);
    }

    @Override
    protected String getTargetLabel() {
        return CommonMessages.getString("target.script.probe");
    }

    @Override
    protected String getSelectionLabel() {
        return CommonMessages.getString("select.script.probe.for.method.interception.label");
    }

    @Override
    protected String getAlertMessage() {
        return CommonMessages.getString("select.script.probe.alert");
    }

    @Override
    protected ListCellRenderer createRenderer() {
        return new ScriptProbeRenderer();
    }

    @Override
    protected String getPreferenceKey() {
        return preferenceKey;
    }

    private static class ScriptProbeRenderer extends StyledCellRenderer {
        @Override
        protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // Each list value is cast to ScriptProbe and replaced by its name before the base
            // styling runs, so the cell shows the name rather than the object's string form; a
            // value of any other type would fail the cast.
            super.customizeStyledLabel(list, ((ScriptProbe) value).getName(), index, isSelected, cellHasFocus);
        }
    }
}

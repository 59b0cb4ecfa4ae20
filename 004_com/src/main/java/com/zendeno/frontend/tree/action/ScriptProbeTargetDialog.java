/*
 * Specializes the target-selection dialog for script probes. It supplies message texts, a list
 * renderer that shows each probe by its name, and a preference key.
 */
package com.zendeno.frontend.tree.action;

import com.welneria.framework.gui.CellRenderer;
import com.zendeno.backend.probe.ScriptProbe;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class ScriptProbeTargetDialog extends TargetSelectionDialog<ScriptProbe>
{
    /**
     * Returned by getPreferenceKey, which this dialog overrides and MethodTriggerTargetDialog does
     * not.
     */
    private static final String SCRIPT_PROBE_KEY = "zendeno.customProbes.scriptProbes";

    public ScriptProbeTargetDialog(MainWindow mainWindow)
    {
        super(mainWindow);
    }

    @Override
    protected String getTargetLabel()
    {
        return FrontendMessages.getMessage("target.script.probe");
    }

    @Override
    protected String getPromptLabel()
    {
        return FrontendMessages.getMessage("select.script.probe.for.method.interception.label");
    }

    @Override
    protected String getAlertMessage()
    {
        return FrontendMessages.getMessage("select.script.probe.alert");
    }

    @Override
    protected ListCellRenderer createCellRenderer()
    {
        return new ScriptProbeCellRenderer();
    }

    @Override
    protected String getPreferenceKey()
    {
        return SCRIPT_PROBE_KEY;
    }

    /**
     * Passes the probe's name rather than the probe object to the base renderer, so the list shows
     * names.
     */
    private static class ScriptProbeCellRenderer extends CellRenderer
    {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
            boolean cellHasFocus)
        {
            // The value is cast to ScriptProbe, so the list must hold only ScriptProbe items, and
            // a null value would throw NullPointerException; the renderer configured by the super
            // call is returned.
            super.getListCellRendererComponent(list, ((ScriptProbe)value).getName(), index, isSelected, cellHasFocus);
            return this;
        }
    }
}

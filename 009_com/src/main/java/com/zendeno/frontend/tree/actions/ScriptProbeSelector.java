/*
 * Specializes the target selection dialog for script probes by supplying localized texts and a
 * settings key, and by drawing each probe in the list by its name.
 */
package com.zendeno.frontend.tree.actions;

import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;
import com.zendeno.model.probes.ProbeDefinition;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class ScriptProbeSelector extends TargetSelectionDialog<ProbeDefinition> {
    /**
     * getSettingKey returns this key, and because it is a constant every instance of this dialog
     * reports the same one.
     */
    private static final String settingKey = "zendeno.customProbes.scriptProbes";

    public ScriptProbeSelector(FrontendFrame mainFrame) {
        super(mainFrame);
    }

    @Override
    protected String getTargetName() {
        return CommonViewsMessages.getString("target.script.probe");
    }

    @Override
    protected String getSelectLabel() {
        return CommonViewsMessages.getString("select.script.probe.for.method.interception.label");
    }

    @Override
    protected String getAlertMessage() {
        return CommonViewsMessages.getString("select.script.probe.alert");
    }

    @Override
    protected ListCellRenderer createCellRenderer() {
        return new ProbeCellRenderer();
    }

    @Override
    protected String getSettingKey() {
        return settingKey;
    }

    private static class ProbeCellRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // Passes the probe's name instead of the probe object, so the default label shows the
            // name. The cast expects every list value to be a ProbeDefinition and fails on any
            // other type.
            super.getListCellRendererComponent(list, ((ProbeDefinition)value).getName(), index, isSelected, cellHasFocus);
            return this;
        }
    }
}

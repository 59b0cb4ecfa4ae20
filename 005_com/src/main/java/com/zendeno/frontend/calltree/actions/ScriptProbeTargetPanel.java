/*
 * Target-selection panel for script probes, filling the generic TargetPanel with probe-specific
 * texts and a renderer that shows each probe by its name. The create-new or pick-existing flow,
 * list handling and validation all come from TargetPanel; only labels, the alert text, the title
 * suffix and the way rows are drawn differ here.
 */
package com.zendeno.frontend.calltree.actions;

import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.b.probe.ScriptProbe;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class ScriptProbeTargetPanel extends TargetPanel<ScriptProbe> {
    private static final String SCRIPT_PROBES_PROPERTY = "zendeno.customProbes.scriptProbes";

    public ScriptProbeTargetPanel(FrontendContext context) {
        super(context);
    }

    @Override
    protected String getTargetName() {
        return CommonMessages.getString("target.script.probe");
    }

    @Override
    protected String getTooltip() {
        return CommonMessages.getString("select.script.probe.for.method.interception.label");
    }

    @Override
    protected String getAlertMessage() {
        return CommonMessages.getString("select.script.probe.alert");
    }

    @Override
    protected ListCellRenderer createCellRenderer() {
        return new ScriptProbeRenderer();
    }

    @Override
    protected String getTitleSuffix() {
        return "zendeno.customProbes.scriptProbes";
    }


    /**
     * Draws a list row as the probe's name: the value is cast to ScriptProbe and its name is
     * handed to the default renderer in place of the object itself, so the label shows the name.
     */
    private static class ScriptProbeRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index,
                                                      boolean isSelected, boolean cellHasFocus) {
            ScriptProbe probe = (ScriptProbe)value;
            super.getListCellRendererComponent(list, probe.getName(),
                    index, isSelected, cellHasFocus);
            // Returns itself because the superclass call has already configured this label for the
            // row.
            return this;
        }
    }
}

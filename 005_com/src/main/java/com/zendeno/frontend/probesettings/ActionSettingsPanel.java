/*
 * Edits the blocking and waiting thresholds of a StartMonitorRecording action through a
 * ThresholdSettingsPanel. initRenderer creates that panel and createContent places it. ensureBuilt
 * copies the action's thresholds into the panel and updateColors copies them back, each after the
 * ActionPanel base step has run. dispose releases the panel after the base class.
 */
package com.zendeno.frontend.probesettings;

import com.welneria.framework.gui.ValidatingPanel;
import com.zendeno.frontend.settings3.ThresholdSettingsPanel;
import com.zendeno.probe.action.StartMonitorRecording;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ActionSettingsPanel extends ActionPanel {

    private ThresholdSettingsPanel actionPanel;

    public ActionSettingsPanel( ActionTableModel actionTableModel ) {
        super(actionTableModel);
    }

    @Override
    protected void ensureBuilt() {
        super.ensureBuilt();
        // getEditedAction must return a StartMonitorRecording here, or the cast in getSettings
        // throws ClassCastException.
        StartMonitorRecording monitorActionSettings = getSettings();
        actionPanel.setBlockingThreshold(monitorActionSettings.getBlockingThreshold());
        actionPanel.setWaitingThreshold(monitorActionSettings.getWaitingThreshold());
    }

    @Override
    protected void updateColors() {
        super.updateColors();
        StartMonitorRecording monitorActionSettings = getSettings();
        monitorActionSettings.setBlockingThreshold(actionPanel.getBlockingThreshold());
        monitorActionSettings.setWaitingThreshold(actionPanel.getWaitingThreshold());
    }

    private StartMonitorRecording getSettings() {
        return (StartMonitorRecording)getEditedAction();
    }

    @Override
    protected void initRenderer() {
        super.initRenderer();
        actionPanel = new ThresholdSettingsPanel(this);
    }

    @Override
    public void dispose() {
        super.dispose();
        actionPanel.dispose();
    }

    @Override
    protected JComponent createContent() {
        // A single growing column with no outer insets lets the threshold panel take the full
        // width.
        JPanel panel = new ValidatingPanel(new MigLayout("insets 0", "[grow]", "[]"));
        prepareComponent(panel);
        panel.add(actionPanel, "growx");
        return panel;
    }

}

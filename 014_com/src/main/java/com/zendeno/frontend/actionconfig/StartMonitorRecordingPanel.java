/*
 * Edits the blocking and waiting thresholds of a StartMonitorRecording action through one
 * MonitorThresholdPanel. createRenderer builds that panel, buildContent copies the action's values
 * into it, applySelectionColors writes them back, and isSkinEnabled lays it out.
 */
package com.zendeno.frontend.actionconfig;

import com.welneria.framework.gui.MigPanel;
import com.zendeno.frontend.viewsettings.MonitorThresholdPanel;
import com.zendeno.trigger.action.StartMonitorRecording;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Renderer for action settings.
 */
public class StartMonitorRecordingPanel extends ActionPanel {
    /**
     * Set in createRenderer; every other method here dereferences it and so needs createRenderer
     * to have run first.
     */
    private MonitorThresholdPanel monitorOptions;

    public StartMonitorRecordingPanel(ActionListPanel owner) {
        super(owner);
    }
    
    @Override
    protected void buildContent() {
        super.buildContent();
        
        // ActionPanel.create uses this class only for START_MONITOR_RECORDING, so the value is
        // cast to StartMonitorRecording.
        StartMonitorRecording startAction = getStartMonitorRecording();
        monitorOptions.setBlockingThreshold(startAction.getBlockingThreshold());
        monitorOptions.setWaitingThreshold(startAction.getWaitingThreshold());
    }
    
    @Override
    protected void applySelectionColors() {
        super.applySelectionColors();
        
        StartMonitorRecording startAction = getStartMonitorRecording();
        // Values are read from the panel's getters, which follow whatever
        // monitorOptions.applyValues last did in applyStyle.
        startAction.setBlockingThreshold(monitorOptions.getBlockingThreshold());
        startAction.setWaitingThreshold(monitorOptions.getWaitingThreshold());
    }
    
    private StartMonitorRecording getStartMonitorRecording() {
        return (StartMonitorRecording)getValue();
    }

    @Override
    protected void createRenderer() {
        super.createRenderer();
        monitorOptions = new MonitorThresholdPanel(this, true);
    }
    
    
    @Override
    public void applyStyle() {
        super.applyStyle();
        
        monitorOptions.applyValues();
    }

    @Override
    protected JComponent isSkinEnabled() {
        // Zero insets and a single growing column let the threshold panel stretch to the full
        // width through "growx".
        JPanel panel = new MigPanel(new MigLayout("insets 0", "[grow]", "[]"));
        initPanel(panel);

        panel.add(monitorOptions, "growx");
        
        return panel;
    }
}

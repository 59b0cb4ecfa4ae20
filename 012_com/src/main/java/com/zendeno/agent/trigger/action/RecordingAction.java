/*
 * Base for the start and stop recording actions. The constructor walks the config's child elements
 * and turns each enabled one into a flag for telemetry, thread, allocation or CPU recording, and
 * subclasses read these flags in execute. Allocation and CPU children also supply a resetData
 * flag.
 */
package com.zendeno.agent.trigger.action;

import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;

import java.util.Vector;

public abstract class RecordingAction extends TriggerAction {
    protected boolean telemetryEnabled = false;
    protected boolean threadEnabled = false;
    protected boolean allocationEnabled = false;
    protected boolean cpuEnabled = false;
    protected boolean allocationResetData = false;
    protected boolean cpuResetData = false;
    
    protected RecordingAction(ConfigElement config) {
        Vector recordingElements = config.getChildren();
        for (int i = 0; i < recordingElements.size(); i++) {
            ConfigElement recordingConfig = (ConfigElement) recordingElements.get(i);
            // Disabled children are skipped, so their flags keep the false initial value; children
            // with unknown names set nothing.
            if (recordingConfig.getBoolean("enabled", "true", "false", false)) {
                String type = recordingConfig.getName();
                if (type.equals("telemetry"))
                    telemetryEnabled = true;
                else if (type.equals("thread"))
                    threadEnabled = true;
                else if (type.equals("allocation")) {
                    allocationEnabled = true;
                    // If an enabled type appears twice, the later element's resetData value wins.
                    allocationResetData = recordingConfig.getBoolean("resetData", "true", "false", false);
                } else if (type.equals("cpu")) {
                    cpuEnabled = true;
                    cpuResetData = recordingConfig.getBoolean("resetData", "true", "false", false);
                }
            }
        }
    }
}

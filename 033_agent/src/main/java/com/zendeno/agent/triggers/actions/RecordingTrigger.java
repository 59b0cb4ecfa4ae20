/*
 * Base for recording actions: it turns the config's child elements into feature flags and leaves
 * fire to subclasses, which switch the selected recordings on or off.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;
import com.zendeno.agent.util.ConfigUtil;

import java.util.Vector;

public abstract class RecordingTrigger extends Action {
    protected boolean telemetryEnabled = false;
    protected boolean threadEnabled = false;
    protected boolean allocationEnabled = false;
    protected boolean cpuEnabled = false;
    protected boolean methodStatsEnabled = false;
    protected boolean allocationResetData = false;
    protected boolean cpuResetData = false;

    /**
     * A child counts only when its enabled attribute is true, since the default here is false.
     * Names matching none of the five feature keys are ignored, and a flag once set stays true.
     * resetData is read only for allocation and cpu, so on any other element it has no effect.
     */
    protected RecordingTrigger(ConfigElement config) {
        Vector elements = config.getElements();
        for (int i = 0; i < elements.size(); i++) {
            ConfigElement element = (ConfigElement)elements.get(i);
            if (element.getBoolean(ConfigUtil.ENABLED, false)) {
                String type = element.getName();
                if (type.equals(ConfigUtil.TELEMETRY)) {
                    telemetryEnabled = true;
                } else if (type.equals(ConfigUtil.THREAD)) {
                    threadEnabled = true;
                } else if (type.equals(ConfigUtil.METHOD_STATS)) {
                    methodStatsEnabled = true;
                } else if (type.equals(ConfigUtil.ALLOCATION)) {
                    allocationEnabled = true;
                    allocationResetData = element.getBoolean(ConfigUtil.RESET_DATA, false);
                } else if (type.equals(ConfigUtil.CPU)) {
                    cpuEnabled = true;
                    cpuResetData = element.getBoolean(ConfigUtil.RESET_DATA, false);
                }
            }
        }
    }
}

/*
 * Triggers a heap dump with options built once in the constructor and reused on every firing. Full
 * GC, only recorded objects, primitive data and retained sizes each default to false when not
 * configured.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;
import com.zendeno.api.agent.Controller;
import com.zendeno.api.agent.HeapDumpOptions;

public class TriggerHeapDumpAction extends Action {

    private HeapDumpOptions options;

    public TriggerHeapDumpAction(ConfigElement configElement) {
        options = new HeapDumpOptions();
        options.fullGc(configElement.getBoolean("fullGc", false));
        options.selectRecorded(configElement.getBoolean("onlyRecordedObjects", false));
        options.primitiveData(configElement.getBoolean("recordPrimitiveData", false));
        options.calculateRetainedSizes(configElement.getBoolean("calculateRetainedSizes", false));
    }
    
    public void execute() {
        Controller.triggerHeapDump(options);
    }
}

/*
 * Trigger action that reads three boolean heap dump settings once at construction and, on each
 * run, passes them to Controller.triggerHeapDump through a chained HeapDumpOptions builder.
 */
package com.zendeno.agent.trigger.action;

import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;
import com.zendeno.api.agent.Controller;
import com.zendeno.api.agent.HeapDumpOptions;

public class HeapDumpAction extends TriggerAction {
    private boolean fullGc, onlyRecordedObjects, recordPrimitiveData;
    
    public HeapDumpAction(ConfigElement config) {
        fullGc = config.getBoolean("fullGc", "true", "false", false);
        onlyRecordedObjects = config.getBoolean("onlyRecordedObjects",
                "true", "false", false);
        recordPrimitiveData = config.getBoolean("recordPrimitiveData",
                "true", "false", false);
    }
    
    public void execute() {
        // A fresh options object is built on every call, and every dump uses the values captured
        // by the constructor.
        Controller.triggerHeapDump(new HeapDumpOptions().fullGc(fullGc).selectRecorded(onlyRecordedObjects).primitiveData(recordPrimitiveData));
    }
}

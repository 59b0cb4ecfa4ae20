/*
 * Trigger action that builds heap dump options once from XML attributes and reuses them on every
 * run. It asks the controller for a heap dump, either through the normal call or through the
 * immediate call that ImmediateAction requires.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.ControllerImpl;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.api.agent.HeapDumpOptions;

public class TriggerHeapdumpAction extends TriggerAction implements ImmediateAction
{

    private HeapDumpOptions heapDumpOptions;

    public TriggerHeapdumpAction(XMLElement attr)
    {
        // Defaults apply when an attribute is absent. On by default: a full GC, retained sizes and
        // soft references. Off by default: only-recorded objects, primitive data, and weak,
        // phantom and finalizer references.
        heapDumpOptions = new HeapDumpOptions();
        heapDumpOptions.fullGc(attr.getBooleanAttribute("fullGc", true));
        heapDumpOptions.selectRecorded(attr.getBooleanAttribute("onlyRecordedObjects", false));
        heapDumpOptions.primitiveData(attr.getBooleanAttribute("recordPrimitiveData", false));
        heapDumpOptions.calculateRetainedSizes(attr.getBooleanAttribute("calculateRetainedSizes", true));
        heapDumpOptions.retainSoftReferences(attr.getBooleanAttribute("retainSoftReferences", true));
        heapDumpOptions.retainWeakReferences(attr.getBooleanAttribute("retainWeakReferences", false));
        heapDumpOptions.retainPhantomReferences(attr.getBooleanAttribute("retainPhantomReferences", false));
        heapDumpOptions.retainFinalizerReferences(attr.getBooleanAttribute("retainFinalizerReferences", false));
    }

    public void execute()
    {
        ControllerImpl.triggerHeapDump(heapDumpOptions);
    }

    /**
     * Uses the same options object as execute but goes to the controller's immediate heap dump
     * call.
     */
    public void executeImmediate()
    {
        ControllerImpl.triggerHeapDumpImmediate(heapDumpOptions);
    }

}

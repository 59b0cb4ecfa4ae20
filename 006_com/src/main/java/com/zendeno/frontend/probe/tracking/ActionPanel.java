/*
 * Base of the per-action editor panels, and the factory that picks one for an ActionType. The
 * panels built here read their TriggerAction in build and write it back in commit. They reach the
 * enclosing trigger through getSettings, which goes from the ActionEditor to its TriggerEditor
 * host and then to the session panel.
 */
package com.zendeno.frontend.probe.tracking;

import com.welneria.framework.gui.listedit.panels.EditableListPanel;
import com.welneria.framework.gui.listedit.panels.ItemEditorPanel;
import com.zendeno.trigger.ActionType;
import com.zendeno.trigger.Trigger;

public class ActionPanel 
    extends ItemEditorPanel
{
    /**
     * Several types share one panel class, and four types have no panel and yield null. Any type
     * missing from the switch ends in a RuntimeException that carries the type's name.
     */
    public static ActionPanel create(ActionType actionType, ActionEditor host) {
        switch (actionType) {
        case RUN_INTERCEPTOR_SCRIPT:
            return new ProbeEventsView(host);
        case ADD_BOOKMARK:
            return new AddBookmarkPanel(host);
        case HPROF_HEAPDUMP:
            return new HeapDumpPanel(host);
        case INVOKE_INTERCEPTOR:
            return new InvokeInterceptorPanel(host);
        case OVERRIDE_THREAD_STATUS:
            return new OverrideThreadStatusPanel(host);
        case PRINT_MESSAGE:
            return new PrintMessagePanel(host);
        case PRINT_METHOD_INVOCATION:
            return new PrintMethodInvocationPanel(host);
        case RUN_SCRIPT:
            return new ScriptEditor(host);
        case SAVE_SNAPSHOT:
            return new SnapshotEditor(host);
        case SLEEP:
            return new SleepEditor(host);
        case START_CALL_TRACER:
            return new CallTracerEditor(host);
        case START_MONITOR_RECORDING:
            return new FilterEditor(host);
        case START_RECORDING:
            return new ResetDataEditor(host);
        case STOP_RECORDING:
            return new CheckBoxGroupView(host);
        case TRIGGER_HEAPDUMP:
            return new MemoryEditor(host);
        case START_PROBE_RECORDING:
        case STOP_PROBE_RECORDING:
            return new ProbeSelectionView(host);
        case START_PROBE_TRACKING:
        case STOP_PROBE_TRACKING:
            return new TrackingInfoView(host);
        case TRIGGER_THREAD_DUMP:
        case STOP_MONITOR_RECORDING:
        case STOP_CALL_TRACER:
        case WAIT_FOR_FINISH:
            return null;
        }
        
        throw new RuntimeException(actionType.toString());
    }
        
    public ActionPanel(ActionEditor host) {
        super(host);
    }
    
    @Override
	protected int getLeftPadding() {
        return 32;
    }

    protected Trigger getSettings() {
        return getEditor().getHost().getSessionPanel().getTrigger();
    }
    
    /**
     * Casts the list held by the superclass. This relies on that list being the ActionEditor
     * passed to the constructor.
     */
    protected ActionEditor getEditor() {
        return (ActionEditor) super.getList();
    }
    
    /**
     * Returns the same object as getEditor, but under the superclass's declared type.
     */
    @Override
	protected EditableListPanel getList() {
        return getEditor();
    }
}

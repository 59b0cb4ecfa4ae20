/*
 * Maps each action type to the editor subclass that edits it, and gives those subclasses shared
 * access to the owning selector and to the trigger being edited. The selector calls the static
 * factory with the type derived from an action's class, and the factory returns a new editor, or
 * null for types that have nothing to configure. The selector getter casts the framework's base to
 * ActionSelector, and the overridden base getter returns that same object, so subclasses and the
 * framework see one parent.
 */
package com.zendeno.frontend.trigger.action;

import com.welneria.framework.gui.selector.table2.EditableListPanel;
import com.welneria.framework.gui.selector.table2.ExpandedRowEditor;
import com.zendeno.trigger.ActionType;
import com.zendeno.trigger.Trigger;
import com.zendeno.trigger.TriggerAction;

public class ActionEditor extends ExpandedRowEditor<TriggerAction> {
    /**
     * Returns a fresh editor on every call; caching per action happens in the selector. A null
     * result means the action has no settings row.
     */
    public static ActionEditor createEditor(ActionType type, ActionSelector parent) {
        ActionEditor editor;
        switch (type) {
            case RUN_INTERCEPTOR_SCRIPT:
                editor = new RunInterceptorScriptEditor(parent);
                break;
            case ADD_BOOKMARK:
                editor = new AddBookmarkEditor(parent);
                break;
            case HPROF_HEAP_DUMP:
                editor = new HprofHeapDumpEditor(parent);
                break;
            case OVERRIDE_THREAD_STATUS:
                editor = new ThreadStatusEditor(parent);
                break;
            case PRINT_MESSAGE:
                editor = new PrintMessageEditor(parent);
                break;
            case PRINT_METHOD_INVOCATION:
                editor = new PrintMethodInvocationEditor(parent);
                break;
            case RUN_SCRIPT:
                editor = new RunScriptEditor(parent);
                break;
            case SAVE_SNAPSHOT:
                editor = new SaveSnapshotEditor(parent);
                break;
            case SLEEP:
                editor = new SleepEditor(parent);
                break;
            case START_CALL_TRACER:
                editor = new StartCallTracerEditor(parent);
                break;
            case START_MONITOR_RECORDING:
                editor = new StartMonitorRecordingEditor(parent);
                break;
            case START_RECORDING:
                editor = new StartRecordingEditor(parent);
                break;
            case STOP_RECORDING:
                editor = new StopRecordingEditor(parent);
                break;
            case TRIGGER_HEAP_DUMP:
                editor = new HeapDumpTriggerEditor(parent);
                break;
            case TRIGGER_ALL_OBJECTS_DUMP:
                editor = new AllObjectsDumpEditor(parent);
                break;
            case TRIGGER_MBEAN_SNAPSHOT:
                editor = new MBeanSnapshotEditor(parent);
                break;
            case TRIGGER_THREAD_DUMP:
                editor = new ThreadDumpTriggerEditor(parent);
                break;
            case START_PROBE_RECORDING:
                editor = new StartProbeRecordingEditor(parent);
                break;
            case STOP_PROBE_RECORDING:
                editor = new StopProbeRecordingEditor(parent);
                break;
            // Start and stop tracking share one editor class, so both types get the same fields.
            case START_PROBE_TRACKING:
            case STOP_PROBE_TRACKING:
                editor = new ProbeTrackingEditor(parent);
                break;

            // these action types have no editor
            case MARK_HEAP:
            case RUN_GC:
            case STOP_CALL_TRACER:
            case STOP_MONITOR_RECORDING:
            case WAIT_FOR_FINISH:
            case MONITOR_DUMP:
                editor = null;
                break;
            // Any action type not listed above reaches this branch and throws instead of returning
            // an editor.
            default:
        throw new MatchException(null, null);
        }
        return editor;
    }

    public ActionEditor(ActionSelector parent) {
        super(parent);
    }


    @Override
    protected int getRowHeight() {
        // Fixed height in pixels for this editor's row.
        return 32;
    }

    /**
     * Walks selector, actions table and wizard, and returns the whole trigger being edited, not
     * the single action this editor holds.
     */
    protected Trigger getActionModel() {
        return getActionSelector().getActionsTable().getWizard().getTrigger();
    }

    /**
     * Calls the superclass getter directly, so it does not loop back through the override below.
     * The cast holds because every constructor here takes an ActionSelector.
     */
    protected ActionSelector getActionSelector() {
        return (ActionSelector)super.getSelectorBase();
    }

    @Override
    protected EditableListPanel getSelectorBase() {
        return getActionSelector();
    }

}

/*
 * Base class for the row editors of the trigger action table, and factory that picks the editor
 * class for each action type. create maps every listed ActionType to a concrete panel built on the
 * shared ActionTableModel; several types get null instead of a panel. Subclasses reach the trigger
 * being edited through the typed model chain: model, owning actions page, wizard trigger, edited
 * trigger. The model is the only state they share, and ActionTableModel caches the editors create
 * returns.
 */
package com.zendeno.frontend.settings.editors;

import com.welneria.framework.gui.table.editing.EditableModel;
import com.welneria.framework.gui.table.editing.TableRowEditor;
import com.zendeno.trigger.ActionType;
import com.zendeno.trigger.Trigger;
import com.zendeno.config.trigger.TriggerAction;

public class ActionEditor extends TableRowEditor<TriggerAction> {
    /**
     * START_PROBE_TRACKING and STOP_PROBE_TRACKING share TrackingPanel; a null actionType fails at
     * the switch with NullPointerException before any case is tried.
     */
    public static ActionEditor create(ActionType actionType, ActionTableModel model) {
        switch (actionType) {
            case HPROF_HEAP_DUMP:
                return new HeapDumpActionEditor(model);
            case PRINT_MESSAGE:
                return new MessagePanel(model);
            case RUN_SCRIPT:
                return new ScriptPanel(model);
            case RUN_INTERCEPTOR_SCRIPT:
                return new OnEventsPanel(model);
            case SLEEP:
                return new SleepTimePanel(model);
            case ADD_BOOKMARK:
                return new BookmarkActionEditor(model);
            case PRINT_METHOD_INVOCATION:
                return new PrintStackTraceOptionPanel(model);
            case SAVE_SNAPSHOT:
                return new SnapshotPanel(model);
            case START_PROBE_RECORDING:
                return new RecordingSettingsPanel(model);
            case STOP_PROBE_RECORDING:
                return new ProbeSelectionPanel(model);
            // RUN_GC, TRIGGER_THREAD_DUMP, MARK_HEAP, WAIT_FOR_FINISH, STOP_CALL_TRACER and
            // STOP_MONITOR_RECORDING are the six types that return null here.
            case RUN_GC:
                return null;
            case TRIGGER_THREAD_DUMP:
                return null;
            case START_RECORDING:
                return new ResetDataPanel(model);
            case STOP_RECORDING:
                return new CheckBoxGroupPanel(model);
            case OVERRIDE_THREAD_STATUS:
                return new ThreadStatusActionEditor(model);
            case MARK_HEAP:
                return null;
            case WAIT_FOR_FINISH:
                return null;
            case TRIGGER_HEAP_DUMP:
                return new HeapDumpSettingsPanel(model);
            case STOP_CALL_TRACER:
                return null;
            case START_CALL_TRACER:
                return new CallTracerPanel(model);
            case START_PROBE_TRACKING:
            case STOP_PROBE_TRACKING:
                return new TrackingPanel(model);
            case STOP_MONITOR_RECORDING:
                return null;
            case START_MONITOR_RECORDING:
                return new WrappedSettingsPanel(model);
            // Reached by any ActionType value without a case above, so a newly added type throws
            // here, with its toString as the message, until it gets a case.
            default:
                throw new RuntimeException(actionType.toString());
        }
    }

    public ActionEditor(ActionTableModel model) {
        super(model);
    }

    @Override
    protected int getEditorHeight() {
        // The same value, 32, holds for every subclass shown, since none overrides it.
        return 32;
    }

    /**
     * Subclasses use this to vary their fields by the kind of trigger being edited, as
     * HeapDumpActionEditor does for AutoSnapshotTrigger.
     */
    protected Trigger getTriggerConfig() {
        return getTypedModel().getOwner().getTrigger().getEditedTrigger();
    }

    protected ActionTableModel getTypedModel() {
        return (ActionTableModel) super.getModel();
    }

    /**
     * getTypedModel reads super.getModel, not this override, so the two methods do not call each
     * other in a loop.
     */
    @Override
    protected EditableModel getModel() {
        return getTypedModel();
    }
}

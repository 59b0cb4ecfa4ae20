/*
 * Base editor for one trigger action row, and the factory for the per-type subclasses. createFor
 * maps each TriggerAction constant to its panel class and gives it the owning ActionTableModel,
 * which caches one panel per action. Subclasses reach the trigger being edited through getAction,
 * which walks from the table model to its config page and then to the editor. getOwner is
 * overridden to return that same table model.
 */
package com.zendeno.frontend.probesettings;

import com.welneria.framework.gui.tables.EditListPanel;
import com.welneria.framework.gui.tables.PropertyEditor;
import com.zendeno.trigger.Action2;
import com.zendeno.trigger.Trigger;
import com.zendeno.trigger.TriggerAction;

public class ActionPanel extends PropertyEditor<Action2> {

    /**
     * The two probe tracking types share ProbeTrackingPanel. The seven types grouped just before
     * default get null, meaning no panel. Any constant not listed reaches default and throws with
     * the type's name as the message.
     */
    public static ActionPanel createFor(TriggerAction type, ActionTableModel owner) {
        switch (type) {
            case ADD_BOOKMARK:
                return new BookmarkActionPanel(owner);
            case HPROF_HEAP_DUMP:
                return new HprofDumpPanel(owner);
            case OVERRIDE_THREAD_STATUS:
                return new ThreadStatusPanel(owner);
            case PRINT_MESSAGE:
                return new MessagePanel(owner);
            case PRINT_METHOD_INVOCATION:
                return new PrintStackTracePanel(owner);
            case RUN_INTERCEPTOR_SCRIPT:
                return new EventSettingsPanel(owner);
            case RUN_SCRIPT:
                return new ScriptSettingsPanel(owner);
            case SAVE_SNAPSHOT:
                return new SnapshotSettingsPanel(owner);
            case SLEEP:
                return new SleepTimePanel(owner);
            case START_CALL_TRACER:
                return new CallTracerPanel(owner);
            case START_RECORDING:
                return new ResetDataPanel(owner);
            case START_MONITOR_RECORDING:
                return new ActionSettingsPanel(owner);
            case STOP_RECORDING:
                return new CheckBoxSelectionPanel(owner);
            case TRIGGER_HEAP_DUMP:
                return new HeapDumpPanel(owner);
            case START_PROBE_RECORDING:
                return new JdbcSettingsPanel(owner);
            case STOP_PROBE_RECORDING:
                return new ProbeActionPanel(owner);
            case START_PROBE_TRACKING:
            case STOP_PROBE_TRACKING:
                return new ProbeTrackingPanel(owner);
            case TRIGGER_THREAD_DUMP:
            case MONITOR_DUMP:
            case MARK_HEAP:
            case RUN_GC:
            case WAIT_FOR_FINISH:
            case STOP_MONITOR_RECORDING:
            case STOP_CALL_TRACER:
                return null;
            default:
                throw new RuntimeException(type.toString());
        }
    }

    public ActionPanel(ActionTableModel owner) {
        super(owner);
    }

    @Override
    protected int getIndent() {
        return 32;
    }

    protected Trigger getAction() {
        return getTableModel().getConfigPage().getEditor().getTrigger();
    }

    protected ActionTableModel getTableModel() {
        // The cast relies on the owner handed to the constructor, whose signature only accepts an
        // ActionTableModel.
        return (ActionTableModel)super.getOwner();
    }

    @Override
    protected EditListPanel getOwner() {
        return getTableModel();
    }

}

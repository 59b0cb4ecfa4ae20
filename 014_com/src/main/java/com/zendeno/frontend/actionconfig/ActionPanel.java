/*
 * Base renderer and editor for one action row, with a static factory that picks the panel subclass
 * for each ActionType. Types with no settings get null, and a type missing from the switch throws.
 * Subclasses reach the edited trigger through the owning ActionListPanel, its ActionsPage and that
 * page's program.
 */
package com.zendeno.frontend.actionconfig;

import com.welneria.framework.gui.listedit.EditList;
import com.welneria.framework.gui.listedit.ValueCellPanel;
import com.zendeno.trigger.Action2;
import com.zendeno.trigger.ActionType;
import com.zendeno.trigger.Trigger;

/**
 * Renderer/editor for actions.
 */
public class ActionPanel extends ValueCellPanel<Action2> {
    public static ActionPanel create(ActionType type, ActionListPanel owner) {
        // START_PROBE_TRACKING and STOP_PROBE_TRACKING share TrackingActionPanel.
        // STOP_PROBE_RECORDING gets plain ProbeActionPanel, the base of StartProbeRecordingPanel,
        // and STOP_RECORDING gets plain EnumCheckboxPanel, the base of StartRecordingPanel.
        switch(type) {
        case ADD_BOOKMARK:
            return new DescriptionActionPanel(owner);
        case HPROF_HEAPDUMP:
            return new SnapshotActionPanel(owner);
        case OVERRIDE_THREAD_STATUS:
            return new ThreadStatusActionPanel(owner);
        case PRINT_MESSAGE:
            return new MessageActionPanel(owner);
        case PRINT_METHOD_INVOCATION:
            return new PrintStackTraceActionPanel(owner);
        case RUN_INTERCEPTOR_SCRIPT:
            return new MethodEventsActionPanel(owner);
        case RUN_SCRIPT:
            return new ScriptActionPanel(owner);
        case SAVE_SNAPSHOT:
            return new SaveSnapshotPanel(owner);
        case SLEEP:
            return new SleepPanel(owner);
        case START_CALL_TRACER:
            return new StartCallTracerPanel(owner);
        case START_MONITOR_RECORDING:
            return new StartMonitorRecordingPanel(owner);
        case START_PROBE_RECORDING:
            return new StartProbeRecordingPanel(owner);
        case STOP_PROBE_RECORDING:
            return new ProbeActionPanel(owner);
        case START_PROBE_TRACKING:
        case STOP_PROBE_TRACKING:
            return new TrackingActionPanel(owner);
        case START_RECORDING:
            return new StartRecordingPanel(owner);
        case STOP_RECORDING:
            return new EnumCheckboxPanel(owner);
        case TRIGGER_HEAPDUMP:
            return new TriggerHeapDumpPanel(owner);
        // These six types have nothing to edit, so ActionListPanel.getPanelFor also returns null
        // for them.
        case MARK_HEAP:
        case RUN_GC:
        case STOP_CALL_TRACER:
        case STOP_MONITOR_RECORDING:
        case TRIGGER_THREAD_DUMP:
        case WAIT_FOR_FINISH:
            return null;
        default:
            // An ActionType constant with no case above fails here the first time its panel is
            // requested.
            throw new RuntimeException(type.toString());
        }
    }

    public ActionPanel(ActionListPanel owner) {
        super(owner);
    }

    @Override
    protected int getLeftPadding() {
        // 32 equals ActionCellRenderer.ROW_HEIGHT plus ICON_TEXT_GAP (24 + 8); changing either
        // constant does not change this value.
        return 32;
    }

    protected Trigger getActionSettings() {
        // Walks from the list to its ActionsPage, then to the program whose trigger owns this
        // action.
        return getActionList().getOwner().getProgram().getTrigger();
    }
    
    protected ActionListPanel getActionList() {
        // The only constructor takes an ActionListPanel, so the list held by the superclass can be
        // cast back.
        return (ActionListPanel)super.getList();
    }

    @Override
    protected EditList getList() {
        return getActionList();
    }
}

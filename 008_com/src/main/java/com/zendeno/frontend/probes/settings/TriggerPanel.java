/*
 * Base class of the per-action settings panels, plus a factory that picks the panel subclass for
 * an ActionType. The panels here share one pattern: they build widgets in initRenderer, lay them
 * out in createBody, load them from getItem() in update, and write them back in reset. The owner
 * is an ActionTablePanel, and getConfigService reaches the session's trigger through it.
 */
package com.zendeno.frontend.probes.settings;

import com.lordelix.view.ChildPanel;

import com.zendeno.trigger.Action2;
import com.zendeno.trigger.ActionType;
import com.zendeno.trigger.Trigger;

public class TriggerPanel extends ChildPanel<Action2> {
    /**
     * Returns null for action types with no settings to edit (stop monitor recording, stop call
     * tracer, thread dump, wait for finish), so callers must allow for a missing panel.
     */
    public static TriggerPanel createFor(ActionType action, ActionTablePanel actionTablePanel) {
        switch (action) {
            case ADD_BOOKMARK:
                return new AddBookmarkPanel(actionTablePanel);
            case START_RECORDING:
                return new StartRecordingPanel(actionTablePanel);
            case STOP_RECORDING:
                return new FlagsPanel(actionTablePanel);
            case START_MONITOR_RECORDING:
                return new ActionOptionsPanel(actionTablePanel);
            case TRIGGER_HEAPDUMP:
                return new MonitorRecordingPanel(actionTablePanel);
            case STOP_MONITOR_RECORDING:
                return null;
            case START_CALL_TRACER:
                return new CallTracerPanel(actionTablePanel);
            case STOP_CALL_TRACER:
                return null;
            // Start and stop share one panel class; the same holds for probe tracking below.
            case START_PROBE_RECORDING:
            case STOP_PROBE_RECORDING:
                return new ProbeRecordingPanel(actionTablePanel);
            case PRINT_MESSAGE:
                return new PrintMessagePanel(actionTablePanel);
            case SAVE_SNAPSHOT:
                return new SaveSnapshotPanel(actionTablePanel);
            case HPROF_HEAPDUMP:
                return new HeapDumpPanel(actionTablePanel);
            case START_PROBE_TRACKING:
            case STOP_PROBE_TRACKING:
                return new TrackingPanel(actionTablePanel);
            case PRINT_METHOD_INVOCATION:
                return new PrintStackTracePanel(actionTablePanel);
            case INVOKE_INTERCEPTOR:
                return new InvokeInterceptorPanel(actionTablePanel);
            case RUN_INTERCEPTOR_SCRIPT:
                return new MethodEventsPanel(actionTablePanel);
            case RUN_SCRIPT:
                return new ScriptPanel(actionTablePanel);
            case SLEEP:
                return new SleepTimePanel(actionTablePanel);
            case TRIGGER_THREAD_DUMP:
            case WAIT_FOR_FINISH:
                return null;
            case OVERRIDE_THREAD_STATUS:
                return new ThreadStatusPanel(actionTablePanel);
            default:
                // Reached only by ActionType constants not listed above; the exception message is
                // the action's toString().
                throw new RuntimeException(action.toString());
        }
    }

    public TriggerPanel(ActionTablePanel owner) {
        super(owner);
    }

    @Override
    protected int leftPadding() {
        return 32;
    }

    protected Trigger getConfigService() {
        // Walks two owner levels: the table panel's owner provides the session whose trigger is
        // returned.
        return getOwner().getOwner().getSession().getTrigger();
    }

    @Override
    protected ActionTablePanel getOwner() {
        return (ActionTablePanel) super.getOwner();
    }
}

/*
 * Holds the settings and action list shared by the trigger kinds, filled either from a trigger's
 * XML element or from the agent's binary stream. The XML constructor reads the enabled and group
 * attributes and turns each child of the actions element into a TriggerAction through readAction.
 * Unless the trigger is immediate, actions are nested under a preceding SleepAction. read and
 * write move the action list over the wire as a sequence of flagged entries, each naming the
 * action's class. Subclasses decide what enabling means through changeEnabled and may declare
 * themselves immediate.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.support.XmlElements;
import com.zendeno.agent.triggers.actions.AddBookmarkAction;
import com.zendeno.agent.triggers.actions.HprofHeapdumpAction;
import com.zendeno.agent.triggers.actions.MarkHeapAction;
import com.zendeno.agent.triggers.actions.MonitorDumpAction;
import com.zendeno.agent.triggers.actions.OverrideThreadStatusAction;
import com.zendeno.agent.triggers.actions.PrintMessageAction;
import com.zendeno.agent.triggers.actions.PrintMethodInvocationAction;
import com.zendeno.agent.triggers.actions.RunGcAction;
import com.zendeno.agent.triggers.actions.RunInterceptorScriptAction;
import com.zendeno.agent.triggers.actions.RunScriptAction;
import com.zendeno.agent.triggers.actions.SaveSnapshotAction;
import com.zendeno.agent.triggers.actions.SleepAction;
import com.zendeno.agent.triggers.actions.StartCallTracerAction;
import com.zendeno.agent.triggers.actions.StartMonitorRecordingAction;
import com.zendeno.agent.triggers.actions.StartProbeRecordingAction;
import com.zendeno.agent.triggers.actions.StartProbeTrackingAction;
import com.zendeno.agent.triggers.actions.StartRecordingAction;
import com.zendeno.agent.triggers.actions.StopCallTracerAction;
import com.zendeno.agent.triggers.actions.StopMonitorRecordingAction;
import com.zendeno.agent.triggers.actions.StopProbeRecordingAction;
import com.zendeno.agent.triggers.actions.StopProbeTrackingAction;
import com.zendeno.agent.triggers.actions.StopRecordingAction;
import com.zendeno.agent.triggers.actions.TriggerAction;
import com.zendeno.agent.triggers.actions.TriggerAllObjectsDumpAction;
import com.zendeno.agent.triggers.actions.TriggerHeapdumpAction;
import com.zendeno.agent.triggers.actions.TriggerMBeanSnapshotAction;
import com.zendeno.agent.triggers.actions.TriggerThreadDumpAction;
import com.zendeno.agent.triggers.actions.WaitForFinishAction;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Base class for triggers.
 */
public abstract class RuntimeTrigger {
    public static final boolean DEFAULT_ENABLED = true;
    public static final boolean DEFAULT_USE_GROUP_ID = false;
    public static final String DEFAULT_GROUP_ID = "";

    /**
     * Indicates whether this trigger is enabled
     */
    private boolean enabled;

    /**
     * Indicates whether the group ID is used
     */
    private boolean useGroupId;

    /**
     * Group ID of the trigger.
     */
    private String groupId = "";

    /**
     * List of actions associated with this trigger.
     */
    private List<TriggerAction> actions = new ArrayList<TriggerAction>();

    /**
     * Service method for reading boolean attributes.
     */
    public static boolean readBooleanValue(XMLElement element, String name, boolean defaultValue) {
        String value = element.getStringAttribute(name);
        if (value != null) {
            // Only the exact text true gives true, so any other present value, TRUE or yes among
            // them, gives false; the default applies only when the attribute is missing.
            return Boolean.TRUE.toString().equals(value);
        } else {
            return defaultValue;
        }
    }

    protected RuntimeTrigger(XMLElement element) throws IOException {
        this.enabled = readBooleanValue(element, "enabled", DEFAULT_ENABLED);
        this.useGroupId = readBooleanValue(element, "groupId", DEFAULT_USE_GROUP_ID);
        String groupIdStr = element.getStringAttribute("groupId", DEFAULT_GROUP_ID);
        this.groupId = groupIdStr;

        // Without an actions child the trigger keeps an empty action list.
        XMLElement actionsElement = XmlElements.getChild(element, "actions");
        if (actionsElement != null) {
            // Calls the overridable isImmediateTrigger from the constructor, so an override must
            // not rely on subclass fields, which are not yet initialized at this point.
            readActions(actionsElement.getChildren(), isImmediateTrigger());
        }
    }

    /**
     * Used when the trigger is filled from a stream by read; groupId stays empty and useGroupId
     * stays false.
     */
    protected RuntimeTrigger() {
        this.enabled = DEFAULT_ENABLED;
    }

    /**
     * Hook for changes of the enabled flag.
     */
    protected abstract void changeEnabled(boolean newEnabled);

    /**
     * Sets the enabled flag and notifies {@link #changeEnabled(boolean)}.
     */
    public void setEnabled(boolean newEnabled) {
        // The field is set before the hook runs, so changeEnabled already sees the new value in
        // isEnabled, subject to the global switch.
        this.enabled = newEnabled;
        this.changeEnabled(newEnabled);
    }

    public boolean isEnabled() {
        // Reports true only when both this trigger and TriggerManager.globalEnabled are on.
        return enabled && TriggerManager.globalEnabled;
    }

    /**
     * Called when the trigger is stopped.
     */
    public void stop() {
    }

    protected boolean isImmediateTrigger() {
        return false;
    }

    /**
     * Returns the empty default group ID whenever group use is off, whatever groupId holds.
     */
    public String getUsedGroupId() {
        return useGroupId ? groupId : DEFAULT_GROUP_ID;
    }

    /**
     * Returns the live list, so a caller's changes alter this trigger's actions.
     */
    public List<TriggerAction> getActions() {
        return actions;
    }

    /**
     * Reads entries until a false flag. Each true flag is followed by the action's class name,
     * which is loaded with Class.forName and instantiated through its public no-argument
     * constructor, and then the action reads its own data. Actions are appended to the current
     * list.
     */
    public void read(DataReader dataReader) throws IOException, ClassNotFoundException, IllegalAccessException,
            InstantiationException {
        while (dataReader.readBoolean()) {
            String className = dataReader.readUTF();
            TriggerAction action = (TriggerAction) Class.forName(className).newInstance();
            action.read(dataReader);
            actions.add(action);
        }
    }

    /**
     * Writes the layout read expects: for each action a true flag, the class name and the action
     * data, then a closing false flag. An empty list writes only the false flag.
     */
    public void write(AgentDataOutput dataOutput, int protocolVersion) throws IOException {
        for (TriggerAction action : actions) {
            dataOutput.writeBoolean(true);
            dataOutput.writeUTF(action.getClass().getName());
            action.write(dataOutput, protocolVersion);
        }
        dataOutput.writeBoolean(false);
    }

    /**
     * Builds the top-level list. In a non-immediate trigger, each SleepAction becomes the group
     * target, and later actions attach to it as subsequent actions until a WaitForFinishAction
     * ends the grouping. Actions marked top-level-only always stay at the top. Example: [sleep S,
     * print P, waitForFinish W, runGc G], with P not top-level-only, gives top level [S, W, G]
     * with P under S.
     */
    private void readActions(Vector vector, boolean isImmediateTrigger) {
        SleepAction lastTopLevelSleepAction = null;
        for (int i = 0; i < vector.size(); i++) {
            XMLElement actionElement = (XMLElement) vector.get(i);
            TriggerAction action = readAction(actionElement);
            if (action != null) {
                // WaitForFinishAction closes any sleep group before it is placed, so it always
                // lands at the top level.
                if (action instanceof WaitForFinishAction) {
                    lastTopLevelSleepAction = null;
                }
                if (lastTopLevelSleepAction == null || action.isTopLevelOnly()) {
                    actions.add(action);
                } else {
                    lastTopLevelSleepAction.addSubsequentAction(action);
                }
                // Immediate triggers never open a sleep group, so all their actions stay at the
                // top level.
                if (!isImmediateTrigger && (action instanceof SleepAction)) {
                    lastTopLevelSleepAction = (SleepAction) action;
                }
            }
        }
    }

    /**
     * Maps the element name to a new action; an unknown name yields null, which readActions skips.
     */
    private static TriggerAction readAction(XMLElement actionElement) {
        TriggerAction action = null;
        switch (actionElement.getName()) {
            case "printMessage":
                action = new PrintMessageAction(actionElement);
                break;
            case "printMethodInvocation":
                action = new PrintMethodInvocationAction(actionElement);
                break;
            case "runScript":
                action = new RunScriptAction(actionElement);
                break;
            case "runInterceptorScript":
                action = new RunInterceptorScriptAction(actionElement);
                break;
            case "sleep":
                action = new SleepAction(actionElement);
                break;
            case "waitForFinish":
                action = new WaitForFinishAction();
                break;
            case "overrideThreadStatus":
                action = new OverrideThreadStatusAction(actionElement);
                break;
            case "addBookmark":
                action = new AddBookmarkAction(actionElement);
                break;
            case "hprofHeapdump":
                action = new HprofHeapdumpAction(actionElement);
                break;
            case "saveSnapshot":
                action = new SaveSnapshotAction(actionElement);
                break;
            case "runGc":
                action = new RunGcAction();
                break;
            case "monitorDump":
                action = new MonitorDumpAction();
                break;
            case "triggerHeapdump":
                action = new TriggerHeapdumpAction(actionElement);
                break;
            case "triggerThreadDump":
                action = new TriggerThreadDumpAction(actionElement);
                break;
            case "triggerAllObjectsDump":
                action = new TriggerAllObjectsDumpAction(actionElement);
                break;
            case "triggerMBeanSnapshot":
                action = new TriggerMBeanSnapshotAction(actionElement);
                break;
            case "markHeap":
                action = new MarkHeapAction();
                break;
            case "startRecording":
                action = new StartRecordingAction(actionElement);
                break;
            case "stopRecording":
                action = new StopRecordingAction(actionElement);
                break;
            case "startCallTracer":
                action = new StartCallTracerAction(actionElement);
                break;
            case "stopCallTracer":
                action = new StopCallTracerAction();
                break;
            case "startMonitorRecording":
                action = new StartMonitorRecordingAction(actionElement);
                break;
            case "stopMonitorRecording":
                action = new StopMonitorRecordingAction();
                break;
            case "startProbeRecording":
                action = new StartProbeRecordingAction(actionElement);
                break;
            case "stopProbeRecording":
                action = new StopProbeRecordingAction(actionElement);
                break;
            case "startProbeTracking":
                action = new StartProbeTrackingAction(actionElement);
                break;
            case "stopProbeTracking":
                action = new StopProbeTrackingAction(actionElement);
                break;
        }
        return action;
    }
}

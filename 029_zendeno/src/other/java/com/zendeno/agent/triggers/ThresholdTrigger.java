/*
 * Watches a measured value fed in through check, runs start actions once it has stayed at or above
 * a threshold long enough, and runs end actions once it has then stayed below long enough. The
 * constructor reads the threshold and time windows from XML attributes. splitActions cuts the
 * inherited action list at its first WaitForFinishAction into a start part and an end part. check
 * is a state machine over firstTimeReached, firstTimeBelow, inEvent and lastTimeTriggered, and
 * hands each batch of actions to a new daemon thread. read and write carry the threshold, minimum
 * time and duplicate-inhibit time across a data stream.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.triggers.actions.TriggerAction;
import com.zendeno.agent.triggers.actions.WaitForFinishAction;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;
import java.util.List;

/**
 * A threshold trigger fires an action when a certain threshold is reached or exceeded.
 */
public class ThresholdTrigger extends RuntimeTrigger {
    public static final int DEFAULT_THRESHOLD = 80;

    public static final int DEFAULT_MINIMUM_TIME = 10;
    public static final String DEFAULT_MINIMUM_TIME_UNIT = "s";

    public static final boolean DEFAULT_USE_BELOW_TIME = false;
    public static final int DEFAULT_MINIMUM_BELOW_TIME = 10;
    public static final String DEFAULT_MINIMUM_BELOW_TIME_UNIT = "s";

    public static final int DEFAULT_INHIBIT_DUPLICATE_TIME = 1;
    public static final String DEFAULT_INHIBIT_DUPLICATE_TIME_UNIT = "m";

    /**
     * The threshold
     */
    private int threshold;

    /**
     * How long the value must stay at or above the threshold before the start actions run,
     * compared against differences of the currentTime values passed to check.
     */
    private long minimumTime;

    /**
     * How long the value must stay below the threshold until the event ends.
     */
    private long belowTime;

    /**
     * Minimum time after the end of an event before the start actions are executed again.
     */
    private long inhibitDuplicateTime;

    /**
     * The time when the threshold was first reached
     */
    private long firstTimeReached = -1;

    /**
     * When the value first dropped below the threshold during an event, or -1 while no such count
     * is running.
     */
    private long firstTimeBelow = -1;

    /**
     * The time when the last event ended
     */
    private long lastTimeTriggered = -1;

    /**
     * Indicates whether the condition (threshold reached and minimum time in that state)
     * is full-filled.
     */
    private boolean inEvent = false;

    /**
     * The part of the action list to be executed when the event starts.
     */
    private List<TriggerAction> startActions;

    /**
     * The part of the action list to be executed when the event stops.
     */
    private List<TriggerAction> endActions;

    public ThresholdTrigger(XMLElement actionElement) throws IOException {
        super(actionElement);
        this.threshold = actionElement.getIntAttribute("threshold", DEFAULT_THRESHOLD);
        this.minimumTime = TriggerManager.getTimeMillis(actionElement.getIntAttribute("minimumTime", DEFAULT_MINIMUM_TIME),
                actionElement.getStringAttribute("minimumTimeUnit", DEFAULT_MINIMUM_TIME_UNIT));
        this.inhibitDuplicateTime = TriggerManager.getTimeMillis(actionElement.getIntAttribute("inhibitDuplicateTime",
                DEFAULT_INHIBIT_DUPLICATE_TIME), actionElement.getStringAttribute("inhibitDuplicateTimeUnit",
                DEFAULT_INHIBIT_DUPLICATE_TIME_UNIT));

        // Without useBelowTime, an event takes as long to end as it took to start.
        if (readBooleanValue(actionElement, "useBelowTime", DEFAULT_USE_BELOW_TIME)) {
            this.belowTime = TriggerManager.getTimeMillis(actionElement.getIntAttribute("minimumBelowTime",
                    DEFAULT_MINIMUM_BELOW_TIME), actionElement.getStringAttribute("minimumBelowTimeUnit",
                    DEFAULT_MINIMUM_BELOW_TIME_UNIT));
        } else {
            this.belowTime = minimumTime;
        }

        splitActions();
    }

    /**
     * Actions before the first WaitForFinishAction start the event and those after it end it; the
     * marker itself is in neither list. The sublists are views backed by the action list. Without
     * a marker, all actions are start actions and endActions stays null, which executeActions
     * skips.
     */
    private void splitActions() {
        int waitForFinishIdx = getWaitForFinishIndex();
        if (waitForFinishIdx > -1) {
            this.startActions = getActions().subList(0, waitForFinishIdx);
            this.endActions = getActions().subList(waitForFinishIdx + 1, getActions().size());
        } else {
            this.startActions = getActions();
        }
    }

    @Override
    protected void changeEnabled(boolean newEnabled) {
    }

    /**
     * Example with threshold 80, minimumTime 10 and belowTime 10: value 85 at time 0 sets
     * firstTimeReached to 0, and 90 at 5 does nothing since 5 < 10. 82 at 10 starts the event. 50
     * at 12 sets firstTimeBelow to 12, and a low value at 22 ends the event with lastTimeTriggered
     * 22.
     */
    public void check(int measuredValue, long currentTime) {
        if (measuredValue >= threshold) {
            // Any reading at or above the threshold cancels a running below-threshold count.
            firstTimeBelow = -1;
            if (firstTimeReached == -1) {
                firstTimeReached = currentTime;
            }
            if (!inEvent && currentTime - firstTimeReached >= minimumTime) {
                // If the inhibit window has not passed, inEvent stays false and each later high
                // sample retries, so the start actions run as soon as the window ends.
                if (lastTimeTriggered == -1 || currentTime - lastTimeTriggered >= inhibitDuplicateTime) {
                    inEvent = true;
                    executeActions(startActions);
                }
            }
        } else {
            if (inEvent) {
                if (firstTimeBelow == -1) {
                    firstTimeBelow = currentTime;
                }
                if (currentTime - firstTimeBelow >= belowTime) {
                    executeActions(endActions);
                    firstTimeReached = -1;
                    inEvent = false;
                    // The inhibit window counts from the end of the previous event, not its start.
                    lastTimeTriggered = currentTime;
                }
            } else {
                // A dip below the threshold outside an event restarts the minimum-time count.
                firstTimeReached = -1;
            }
        }
    }

    /**
     * Each call starts its own daemon thread, so check never waits on the actions and the thread
     * does not keep the JVM running; nothing runs while the trigger is disabled.
     */
    private void executeActions(final List<TriggerAction> actions) {
        if (isEnabled() && actions != null && actions.size() > 0) {
            new Thread("_zendeno_threshold_executor") {
                {
                    setDaemon(true);
                }

                @Override
                public void run() {
                    TriggerManager.executeNoMethodActions(actions);
                }
            }.start();
        }
    }

    private int getWaitForFinishIndex() {
        for (int i = 0; i < getActions().size(); i++) {
            TriggerAction action = getActions().get(i);
            if (action instanceof WaitForFinishAction) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void read(DataReader dataReader) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException {
        super.read(dataReader);
        this.threshold = dataReader.readInt();
        this.minimumTime = dataReader.readLong();
        this.inhibitDuplicateTime = dataReader.readLong();
        // Rebuilds the start and end lists from the action list as it stands after super.read.
        splitActions();
    }

    @Override
    public void write(AgentDataOutput dataOutput, int protocolVersion) throws IOException {
        // The fields are written in the same order that read reads them back.
        super.write(dataOutput, protocolVersion);
        dataOutput.writeInt(threshold);
        dataOutput.writeLong(minimumTime);
        dataOutput.writeLong(inhibitDuplicateTime);
    }
}

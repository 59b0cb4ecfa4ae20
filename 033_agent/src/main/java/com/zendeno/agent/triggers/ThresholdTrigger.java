/*
 * Fires actions once sampled values have stayed at or above the threshold for minimumTime, and
 * fires the below-threshold actions once they have then stayed below for minimumBelowTime. After a
 * cycle ends, inhibitDuplicateTime is measured from the moment the value dropped back. The timing
 * fields use -1 to mean "not started".
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;
import com.zendeno.agent.triggers.actions.Action;
import com.zendeno.agent.triggers.actions.WaitForFinishAction;

import java.util.ArrayList;
import java.util.List;

public class ThresholdTrigger
extends TriggerBase {
    private int threshold;
    private long minimumTime;
    private long minimumBelowTime;
    private long inhibitDuplicateTime;
    private List actions = new ArrayList();
    private List belowThresholdActions = new ArrayList();
    private long lastFireTime = -1L;
    private long aboveStartTime = -1L;
    private long belowStartTime = -1L;
    private boolean triggered = false;

    public ThresholdTrigger(ConfigElement configElement, List list) {
        super(configElement);
        this.threshold = configElement.getInt("threshold");
        this.minimumTime = TriggerManager.getTimeMillis(configElement.getInt("minimumTime"), configElement.getString("minimumTimeUnit"));
        this.inhibitDuplicateTime = TriggerManager.getTimeMillis(configElement.getInt("inhibitDuplicateTime"), configElement.getString("inhibitDuplicateTimeUnit"));
        // With useBelowTime off, leaving the triggered state takes the same duration as entering
        // it.
        this.minimumBelowTime = configElement.getBoolean("useBelowTime", false) ? TriggerManager.getTimeMillis(configElement.getInt("minimumBelowTime"), configElement.getString("minimumBelowTimeUnit")) : this.minimumTime;
        this.splitActions(list);
    }

    @Override
    protected void applyEnabled(boolean bl) {
    }

    // actions after the else marker run when the value falls below the threshold again
    private void splitActions(List list) {
        List list2 = this.actions;
        for (int i = 0; i < list.size(); ++i) {
            Action action = (Action)list.get(i);
            if (action instanceof WaitForFinishAction) {
                list2 = this.belowThresholdActions;
                continue;
            }
            list2.add(action);
        }
    }

    /**
     * Example with threshold 80, minimumTime and minimumBelowTime 5000, inhibit 60000: 85 at 0
     * starts the timer and 85 at 5000 fires. 70 at 6000 starts the below timer, 70 at 11000 fires
     * the below actions and sets lastFireTime to 11000, so the next firing can come no sooner than
     * 71000.
     */
    public void onSample(int n, long l) {
        if (n >= this.threshold) {
            // Any sample at or above the threshold resets the below timer, so the below time has
            // to be continuous.
            this.belowStartTime = -1L;
            if (this.aboveStartTime == -1L) {
                this.aboveStartTime = l;
            }
            if (!this.triggered && l - this.aboveStartTime >= this.minimumTime && (this.lastFireTime == -1L || l - this.lastFireTime >= this.inhibitDuplicateTime)) {
                this.triggered = true;
                this.fire(this.actions);
            }
        } else {
            if (this.triggered) {
                if (this.belowStartTime == -1L) {
                    this.belowStartTime = l;
                }
                if (l - this.belowStartTime >= this.minimumBelowTime) {
                    this.fire(this.belowThresholdActions);
                    this.aboveStartTime = -1L;
                    this.triggered = false;
                    this.lastFireTime = l;
                }
            } else {
                // A dip below the threshold before firing restarts the minimumTime wait from
                // scratch.
                this.aboveStartTime = -1L;
            }
        }
    }

    private void fire(List list) {
        // State still advances while disabled; only running the actions is skipped, as is an empty
        // list.
        if (this.isEnabled() && list.size() > 0) {
            new EClosure(this, "_zendeno_threshold_executor", list).start();
        }
    }
}

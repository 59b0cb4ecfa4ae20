/*
 * State machine for one threshold. It fires the configured actions once the sampled value has
 * stayed at or above the threshold for a minimum time. It fires the actions after the wait marker
 * once the value has then stayed below for a minimum below time. After a below-firing, a new
 * above-firing is held back until inhibitDuplicateTime has passed. Each firing runs on its own new
 * daemon thread, so the sampling caller is not blocked.
 */
package com.zendeno.agent.trigger;

import com.zendeno.agent.trigger.action.NoOpAction;
import com.zendeno.agent.trigger.action.TriggerAction;
import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;

import java.util.ArrayList;
import java.util.List;

public class ThresholdTrigger {

    private int threshold;
    private long minimumTime;
    private long minimumBelowTime;
    private long inhibitDuplicateTime;
    private List actions = new ArrayList();
    private List belowActions = new ArrayList();

    /**
     * -1 marks each of these three timestamps as unset.
     */
    private long lastFireTime = -1;
    private long aboveSince = -1;
    private long belowSince = -1;
    private boolean triggered = false;

    public ThresholdTrigger(ConfigElement config, List actions) {
        threshold = config.getInt(ConfigKeys.KEY_THRESHOLD);
        minimumTime = TriggerInitializer.toMillis(config.getInt(ConfigKeys.KEY_MINIMUM_TIME), config.getString(ConfigKeys.KEY_MINIMUM_TIME_UNIT));
        inhibitDuplicateTime = TriggerInitializer.toMillis(config.getInt(ConfigKeys.KEY_INHIBIT_DUPLICATE_TIME), config.getString(ConfigKeys.KEY_INHIBIT_DUPLICATE_TIME_UNIT));
        // Without useBelowTime, the exit delay equals the entry delay.
        if (config.getBoolean(ConfigKeys.KEY_USE_BELOW_TIME, Boolean.TRUE.toString(), Boolean.FALSE.toString(), false)) {
            minimumBelowTime = TriggerInitializer.toMillis(config.getInt(ConfigKeys.KEY_MINIMUM_BELOW_TIME), config.getString(ConfigKeys.KEY_MINIMUM_BELOW_TIME_UNIT));
        } else {
            minimumBelowTime = minimumTime;
        }
        splitActions(actions);
    }

    // actions following a wait-for-finish marker run when the value drops below the threshold again
    private void splitActions(List actions) {
        List list = this.actions;
        for (int i = 0; i < actions.size(); i++) {
            TriggerAction action = (TriggerAction) actions.get(i);
            // The marker itself is not kept, and a second marker changes nothing.
            if (action instanceof NoOpAction) {
                list = belowActions;
            } else {
                list.add(action);
            }
        }
    }

    /**
     * Example with threshold 80, a 10 s minimum time and a 5 s below time: samples of 85 at t=0
     * and t=10 fire the actions at t=10. Samples of 70 at t=12 and t=17 fire belowActions at t=17
     * and set lastFireTime to 17, so with a 60 s inhibit time a renewed rise cannot fire before
     * t=77.
     */
    public void onSample(int rawValue, long time) {
        if (rawValue >= threshold) {
            // Any sample at or above the threshold cancels a pending below period.
            belowSince = -1;
            if (aboveSince == -1) {
                aboveSince = time;
            }
            if (!triggered) {
                if (time - aboveSince >= minimumTime) {
                    if (lastFireTime == -1 || time - lastFireTime >= inhibitDuplicateTime) {
                        triggered = true;
                        fire(actions);
                    }
                }
            }
        } else {
            if (triggered) {
                if (belowSince == -1) {
                    belowSince = time;
                }
                if (time - belowSince >= minimumBelowTime) {
                    fire(belowActions);
                    aboveSince = -1;
                    triggered = false;
                    lastFireTime = time;
                }
            } else {
                // A dip before firing restarts the above timer, so the value must stay up for the
                // whole minimum time.
                aboveSince = -1;
            }
        }
    }

    private static void fire(final List actions) {
        // Empty lists start no thread; since each firing gets its own thread, slow actions from
        // successive firings can overlap.
        if (actions.size() > 0) {
            Thread executor = new Thread("_zendeno_threshold_executor") {
                {
                    setDaemon(true);
                }

                public void run() {
                    TriggerInitializer.runActions(actions);
                }
            };
            executor.start();
        }
    }
}

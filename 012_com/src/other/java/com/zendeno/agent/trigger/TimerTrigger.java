/*
 * Runs an action list on a daemon thread, first after the offset delay and then after each
 * interval, either count times or without end when type is unlimited. start2 builds and starts the
 * thread in one call.
 */
package com.zendeno.agent.trigger;

import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;

import java.util.List;

public class TimerTrigger extends Thread {
    
    private List actions;
    private long offsetMillis;
    private long intervalMillis;
    private int count;
    private boolean unlimited;

    public static void start2(ConfigElement config, List actions) {
        new TimerTrigger(config, actions).start();
    }

    public TimerTrigger(ConfigElement config, List actions) {
        super("_zendeno_trigger_timer");
        setDaemon(true);
        this.actions = actions;
        offsetMillis = TriggerInitializer.toMillis(config.getInt(ConfigKeys.KEY_OFFSET_TIME), config.getString(ConfigKeys.KEY_OFFSET_TIME_UNIT));
        intervalMillis = TriggerInitializer.toMillis(config.getInt(ConfigKeys.KEY_INTERVAL_TIME), config.getString(ConfigKeys.KEY_INTERVAL_TIME_UNIT));
        unlimited = ConfigKeys.KEY_UNLIMITED.equals(config.getString(ConfigKeys.KEY_TYPE));
        count = config.getInt(ConfigKeys.KEY_COUNT);
    }

    public void run() {
        // With count 3, a 1 min offset and a 10 s interval, the actions run at about 60, 70 and 80
        // s. An interrupted sleep is printed and the actions run early rather than being skipped.
        for (int i = 0; unlimited || i < count; i++) {
            try {
                Thread.sleep(i == 0 ? offsetMillis : intervalMillis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            TriggerInitializer.runActions(actions);
        }
    }

}

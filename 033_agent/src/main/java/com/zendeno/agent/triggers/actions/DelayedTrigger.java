/*
 * Runs a list of child actions after a fixed delay without blocking the caller. The delay comes
 * from the time and timeUnit attributes and is converted to milliseconds once, at construction.
 * Each call to fire starts its own daemon thread, so a pending delay does not keep the JVM
 * running.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;
import com.zendeno.agent.triggers.TriggerManager;

import java.util.ArrayList;
import java.util.List;

public class DelayedTrigger extends Action {
    long delayMillis;
    List actions = new ArrayList();

    public DelayedTrigger(ConfigElement config) {
        delayMillis = TriggerManager.getTimeMillis(
                config.getInt("time"),
                config.getString("timeUnit"));
    }

    public void addAction(Action action) {
        actions.add(action);
    }

    public void fire() {
        Thread t = new Thread("_zendeno_trigger_sleep") {
            public void run() {
                try {
                    Thread.sleep(delayMillis);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                // The list is read only after the sleep, so actions added during the wait also
                // fire, in insertion order. An interrupt ends the wait early, but the actions
                // still fire.
                for (int i = 0; i < actions.size(); i++) {
                    Action action = (Action)actions.get(i);
                    action.fire();
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }
}

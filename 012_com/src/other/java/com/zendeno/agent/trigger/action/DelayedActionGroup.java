/*
 * Runs a group of trigger actions after a delay. The constructor converts the configured time and
 * unit to milliseconds, and addAction collects actions. Each execute starts a new thread that
 * sleeps and then runs the actions in insertion order.
 */
package com.zendeno.agent.trigger.action;

import com.zendeno.agent.trigger.TriggerInitializer;
import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;

import java.util.ArrayList;
import java.util.List;

public class DelayedActionGroup extends TriggerAction {
    long delayMillis;
    List actions = new ArrayList();
    
    public DelayedActionGroup(ConfigElement config) {
        delayMillis = TriggerInitializer.toMillis(config.getInt("time"), config.getString("timeUnit"));
    }

    public void addAction(TriggerAction action) {
        actions.add(action);
    }
    
    public void execute() {
        new Thread("_zendeno_trigger_sleep") {
            {
                // As a daemon thread, a pending delay does not keep the JVM from exiting.
                setDaemon(true);
            }
            
            public void run() {
                try {
                    Thread.sleep(delayMillis);
                } catch (InterruptedException e) {
                    // An interrupt only prints the trace; the actions still run, just earlier than
                    // planned.
                    e.printStackTrace();
                }
                for (int i = 0; i < actions.size(); i++) {
                    ((TriggerAction) actions.get(i)).execute();
                }
            }
        }.start();
    }
}

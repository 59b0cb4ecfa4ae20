/*
 * Fires a list of actions on a schedule read from a timer trigger element. The constructor starts
 * a daemon thread, so the schedule never keeps the JVM alive. The thread sleeps the offset before
 * the first firing and the interval before each later one. It checks the owning trigger's enabled
 * flag before every firing, so a disabled trigger skips firings while its schedule keeps running.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;

import java.util.List;

public class TimerTrigger extends TriggerBase {

    private static class TimerThread extends Thread {
        private List actions;
        private long offsetMillis;
        private long intervalMillis;
        private int count;
        /**
         * True when the type attribute is "unlimited"; the loop then ignores count and never ends.
         */
        private boolean unlimited;
        private final TimerTrigger trigger;

        public TimerThread(TimerTrigger trigger, ConfigElement configElement, List path) {
            super("_zendeno_trigger_timer");
            this.trigger = trigger;
            setDaemon(true);
            this.actions = path;

            offsetMillis = TriggerManager.getTimeMillis(configElement.getInt("offsetTime"),
                    configElement.getString("offsetTimeUnit"));
            intervalMillis = TriggerManager.getTimeMillis(configElement.getInt("intervalTime"),
                    configElement.getString("intervalTimeUnit"));
            unlimited = "unlimited".equals(configElement.getString("type"));
            count = configElement.getInt("count");
        }

        public void run() {
            // With count 3, offset 5 "m" and interval 10 "m", the thread sleeps 300000 ms and
            // fires, then sleeps 600000 ms twice, firing after each, for three firings in all.
            for (int i = 0; unlimited || i < count; i++) {
                try {
                    Thread.sleep(i == 0? offsetMillis : intervalMillis);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }

                if (trigger.isEnabled())
                    TriggerManager.executeActions(this.actions);
            }
        }
    }

    public TimerTrigger(ConfigElement configElement, List path) {
        super(configElement);
        new TimerThread(this, configElement, path).start();
    }

    protected void applyEnabled(boolean enabled) {
    }
}

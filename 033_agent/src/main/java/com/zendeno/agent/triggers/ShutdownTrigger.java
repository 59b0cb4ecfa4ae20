/*
 * Runs the configured actions at JVM shutdown through a hook thread registered during
 * construction. The hook checks isEnabled only when it runs, so later setEnabled calls and the
 * global flag still decide the outcome, which is why applyEnabled has nothing to do.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;

import java.util.List;

public class ShutdownTrigger
extends TriggerBase {
    public ShutdownTrigger(ConfigElement configElement, List list) {
        super(configElement);
        Runtime.getRuntime().addShutdownHook(new ShutdownHook(this, list));
    }

    @Override
    protected void applyEnabled(boolean bl) {
    }

    private static class ShutdownHook
    extends Thread {
        private List actions;
        private final ShutdownTrigger trigger;

        private ShutdownHook(ShutdownTrigger shutdownTrigger, List list) {
            super("_zendeno_trigger_shutdown");
            this.trigger = shutdownTrigger;
            this.actions = list;
            this.setDaemon(true);
        }

        public void run() {
            // Checked at shutdown time rather than at registration time.
            if (this.trigger.isEnabled()) {
                TriggerManager.executeActions(this.actions);
            }
        }
    }
}

package com.zendeno.settings.trigger.action;

import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.TriggerAction;

/**
 * Action that runs the garbage collector. It has no settings of its own.
 */
public class RunGc extends TriggerAction {
    public static final ActionFactory TYPE = new ActionFactory() {
        @Override
        public String getName() {
            return "runGc";
        }

        @Override
        public Class<? extends TriggerAction> getActionClass() {
            return RunGc.class;
        }
    };

    public RunGc() {
        super("runGc");
    }
}

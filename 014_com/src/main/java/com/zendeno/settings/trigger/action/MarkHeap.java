package com.zendeno.settings.trigger.action;

import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.TriggerAction;

/**
 * Action that marks all objects currently on the heap as old. It has no settings of its own.
 */
public class MarkHeap extends TriggerAction {
    public static final ActionFactory TYPE = new ActionFactory() {
        @Override
        public String getName() {
            return "markHeap";
        }

        @Override
        public Class<? extends TriggerAction> getActionClass() {
            return MarkHeap.class;
        }
    };

    public MarkHeap() {
        super("markHeap");
    }
}

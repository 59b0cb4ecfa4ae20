/*
 * Labelled action under the key "triggerAllObjectsDump"; it adds no fields beyond the inherited
 * label, and TYPE pairs the key with this class.
 */
package com.zendeno.trigger.action;

import com.zendeno.trigger.ActionBase;
import com.zendeno.trigger.ActionFactory;

public class TriggerAllObjectsDumpAction extends LabelledAction {

    public static final ActionFactory TYPE = new ActionFactory() {

        @Override
        public String getKey() {
            return "triggerAllObjectsDump";
        }

        @Override
        public Class<? extends ActionBase> getActionClass() {
            return TriggerAllObjectsDumpAction.class;
        }
    };

    public TriggerAllObjectsDumpAction() {
        super("triggerAllObjectsDump");
    }
}

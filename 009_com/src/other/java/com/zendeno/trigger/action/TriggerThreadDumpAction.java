/*
 * Labelled action under the key "triggerThreadDump"; it adds nothing to LabelledAction's label,
 * and TYPE pairs the key with this class.
 */
package com.zendeno.trigger.action;

import com.zendeno.trigger.ActionBase;
import com.zendeno.trigger.ActionFactory;

public class TriggerThreadDumpAction extends LabelledAction {

    public static final ActionFactory TYPE = new ActionFactory() {

        @Override
        public String getKey() {
            return "triggerThreadDump";
        }

        @Override
        public Class<? extends ActionBase> getActionClass() {
            return TriggerThreadDumpAction.class;
        }
    };

    public TriggerThreadDumpAction() {
        super("triggerThreadDump");
    }
}

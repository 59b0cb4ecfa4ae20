/*
 * Action keyed waitForFinish with no settings of its own.
 */
package com.zendeno.action;

import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.Action2;

public class WaitForFinishAction extends Action2 {
    /**
     * Maps the key waitForFinish to this class.
     */
    public static final ActionFactory waitForFinishType = new ActionFactory() {
        public String getKey() {
            return "waitForFinish";
        }

        public Class<? extends Action2> getActionClass() {
            return WaitForFinishAction.class;
        }
    };

    public WaitForFinishAction() {
        super("waitForFinish");
    }
}

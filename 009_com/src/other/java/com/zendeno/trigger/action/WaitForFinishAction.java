/*
 * Parameterless action under the key "waitForFinish" that holds no state of its own; its TYPE
 * factory pairs that key with this class.
 */
package com.zendeno.trigger.action;

import com.zendeno.trigger.ActionBase;
import com.zendeno.trigger.ActionFactory;

public class WaitForFinishAction extends ActionBase {

    public static final ActionFactory TYPE = new ActionFactory() {

        @Override
        public String getKey() {
            return "waitForFinish";
        }

        @Override
        public Class<? extends ActionBase> getActionClass() {
            return WaitForFinishAction.class;
        }
    };

    public WaitForFinishAction() {
        super("waitForFinish");
    }
}

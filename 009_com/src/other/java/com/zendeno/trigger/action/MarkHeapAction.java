/*
 * Parameterless action under the key "markHeap" that keeps no state of its own; TYPE pairs that
 * key with this class.
 */
package com.zendeno.trigger.action;

import com.zendeno.trigger.ActionBase;
import com.zendeno.trigger.ActionFactory;

public class MarkHeapAction extends ActionBase {

    public static final ActionFactory TYPE = new ActionFactory() {

        @Override
        public String getKey() {
            return "markHeap";
        }

        @Override
        public Class<? extends ActionBase> getActionClass() {
            return MarkHeapAction.class;
        }
    };

    public MarkHeapAction() {
        super("markHeap");
    }
}

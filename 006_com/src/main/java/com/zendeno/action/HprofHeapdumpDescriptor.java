/*
 * Links the name hprofHeapdump to HprofHeapdumpAction, the name that class passes to its base
 * constructor.
 */
package com.zendeno.action;

import com.zendeno.trigger.ActionFactory;

final class HprofHeapdumpDescriptor implements ActionFactory {
    @Override
    public String getName() {
        return "hprofHeapdump";
    }
    @Override
    public Class getActionClass() {
        return HprofHeapdumpAction.class;
    }
}

/*
 * Base for actions that act on a named probe; the name is read from the config and is empty when
 * not given.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;

public abstract class NamedProbeAction extends Action {

    protected String name;


    public NamedProbeAction(ConfigElement configElement) {
        this.name = configElement.getString("name", "");
    }
}

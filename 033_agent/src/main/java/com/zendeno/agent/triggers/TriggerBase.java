/*
 * Holds the enabled flag and group id shared by all triggers. setEnabled stores the flag and then
 * lets the subclass push it to what it controls through applyEnabled; isEnabled also requires
 * TriggerManager.globalEnabled.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;

public abstract class TriggerBase {
    private boolean enabled;
    private String groupId = "";

    public static boolean readBooleanOption(ConfigElement configElement, String string) {
        // Exact, case-sensitive match: only "true" counts, so "True" or a missing option gives
        // false.
        return Boolean.TRUE.toString().equals(configElement.getString(string));
    }

    protected TriggerBase(ConfigElement configElement) {
        this.enabled = TriggerBase.readBooleanOption(configElement, "enabled");
        this.groupId = configElement.getString("groupId");
    }

    protected TriggerBase() {
    }

    protected abstract void applyEnabled(boolean enabled);

    public void setEnabled(boolean bl) {
        this.enabled = bl;
        this.applyEnabled(bl);
    }

    /**
     * Returns false whenever triggers are globally disabled, whatever this trigger's own flag
     * says.
     */
    public boolean isEnabled() {
        return this.enabled && TriggerManager.globalEnabled;
    }

    public String getGroupId() {
        return this.groupId;
    }
}

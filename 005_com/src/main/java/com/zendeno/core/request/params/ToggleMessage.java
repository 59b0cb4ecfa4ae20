/*
 * Pairs two final booleans, enabled and active, with a Query type; it adds no serialization, so
 * write still throws from Query.
 */
package com.zendeno.core.request.params;

public class ToggleMessage extends Query
{

    private final boolean enabled;
    private final boolean active;

    public ToggleMessage(int type, boolean enabled, boolean active)
    {
        super(type);
        this.enabled = enabled;
        this.active = active;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public boolean isActive()
    {
        return active;
    }

}

/*
 * Adds nothing to NamedAction. Its one-argument constructor passes a null name, so a new instance
 * has name null, not the empty string.
 */
package com.zendeno.probe.action;

public abstract class BaseNamedAction extends NamedAction
{
    protected BaseNamedAction(String actionTypeName)
    {
        this(actionTypeName, null);
    }

    protected BaseNamedAction(String actionTypeName, String name)
    {
        super(actionTypeName, name);
    }
}

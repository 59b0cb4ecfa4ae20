/*
 * Passes both constructor forms straight to NamedAction; with only one argument, name2 starts as
 * null.
 */
package com.zendeno.action;

public abstract class NamedProbeAction extends NamedAction {
    protected NamedProbeAction(String name) {
        this(name, null);
    }
    
    protected NamedProbeAction(String name, String id) {
        super(name, id);
    }
}

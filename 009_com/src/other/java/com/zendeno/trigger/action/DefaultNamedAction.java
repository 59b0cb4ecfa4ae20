/*
 * Forwards a key and an optional name (null by default) to the imported
 * com.zendeno.action.NamedAction, not to this package's class of that name.
 */
package com.zendeno.trigger.action;

import com.zendeno.action.NamedAction;

public abstract class DefaultNamedAction extends NamedAction {

    protected DefaultNamedAction(String key) {
        this(key, null);
    }
    
    protected DefaultNamedAction(String key, String name) {
        super(key, name);
    }
}

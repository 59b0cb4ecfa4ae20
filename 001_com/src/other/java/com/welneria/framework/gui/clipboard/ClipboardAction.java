/*
 * Base for clipboard actions that keeps the owner given at construction so subclasses can call it.
 */
package com.welneria.framework.gui.clipboard;

import com.welneria.framework.gui.BaseAction;

public abstract class ClipboardAction extends BaseAction
{
    private ClipboardOwner owner;
    
    public ClipboardAction(ClipboardOwner owner)
    {
        this.owner = owner;
    }
    
    protected ClipboardOwner getOwner()
    {
        return owner;
    }
}

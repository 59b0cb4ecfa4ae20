package com.welneria.framework.gui.clipboard;

import com.welneria.framework.gui.ToolbarAction;

/**
 * Base class of the copy, cut and paste actions
 * 
 */
@SuppressWarnings("serial")
public abstract class ClipboardActionBase extends ToolbarAction {
    /**
     * The copy, cut or paste call is delegated to this owner when the action fires.
     */
    private ClipboardCommands owner;

    public ClipboardActionBase(ClipboardCommands owner) {
        super();
        this.owner = owner;
    }

    /**
     * Gets the owner of this action.
     * @return the owner of this action
     */
    protected ClipboardCommands getOwner() {
        return owner;
    }
}

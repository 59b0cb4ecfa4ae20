/*
 * Base for toolbar actions that forward clipboard commands to an owner fixed at construction and
 * exposed to subclasses.
 */
package com.welneria.framework.gui.clipboard;

import com.welneria.framework.gui.ToolbarAction;

public abstract class ClipboardAction extends ToolbarAction {

	private ClipboardCommands owner;

	public ClipboardAction(ClipboardCommands owner) {
		super();
		this.owner = owner;
	}

	protected ClipboardCommands getOwner() {
		return owner;
	}
}

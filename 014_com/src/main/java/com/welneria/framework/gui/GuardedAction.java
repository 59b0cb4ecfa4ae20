/*
 * An Action that forwards to a wrapped ActionListener only while the guarding component is
 * enabled, or on every call when no component is given.
 */
package com.welneria.framework.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;

public class GuardedAction extends AbstractAction {
	private Component component;
	private ActionListener listener;
	private String actionCommand;

	public GuardedAction(Component component, ActionListener listener, String actionCommand) {
		this.component = component;
		this.listener = listener;
		this.actionCommand = actionCommand;
	}
	
	public GuardedAction(Component component, ActionListener listener) {
	    this(component, listener, (String) null);
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		if (component == null || component.isEnabled()) {
			// The forwarded event keeps the original ID and modifiers but uses the component as
			// its source. It carries the fixed action command when one was set; a null command
			// lets the incoming one through.
			listener.actionPerformed(new ActionEvent(component, event.getID(), actionCommand != null ? actionCommand : event.getActionCommand(), event.getModifiers()));
		}
	}

}

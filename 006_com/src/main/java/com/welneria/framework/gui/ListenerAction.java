/*
 * Wraps an ActionListener as a Swing Action that forwards events only while its component is
 * enabled, using that component as the event source.
 */
package com.welneria.framework.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;

public class ListenerAction extends AbstractAction
{
    private Component component;
    private ActionListener listener;
    private String command;
    
    public ListenerAction(Component component, ActionListener listener, String command)
    {
        this.component = component;
        this.listener = listener;
        this.command = command;
    }
    
    public ListenerAction(Component component, ActionListener listener)
    {
        this(component, listener, null);
    }
    
    public void actionPerformed(ActionEvent e)
    {
        if(component == null || component.isEnabled()) 
        {
            // A fixed command overrides the event's own. For example, with command "save" every
            // forwarded event carries "save", while a null command keeps the incoming one. A null
            // component always lets events through.
            listener.actionPerformed(new ActionEvent(component, e.getID(), command == null ? e.getActionCommand() : command, e.getModifiers()));
        }
    }
}

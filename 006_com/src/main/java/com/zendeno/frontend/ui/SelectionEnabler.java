/*
 * Keeps the list's Show Source and Show Bytecode actions enabled only while the selected entry
 * parses into a source location, and checks again on every selection change.
 */
package com.zendeno.frontend.ui;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnabler implements ListSelectionListener 
{
    final StackTraceList owner;
    
    SelectionEnabler(StackTraceList owner)
    {
        this.owner = owner;
    }
    
    public void valueChanged(ListSelectionEvent e) 
    {
        boolean enabled = owner.getSelectedLocation() != null;
        owner.showBytecodeAction.setEnabled(enabled);
        owner.showSourceAction.setEnabled(enabled);
    }
}

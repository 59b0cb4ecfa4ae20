/*
 * Provides the EDIT column's cell button, labelled Edit Script. ScriptColumn uses this class as
 * both renderer and editor, and when the button's action listener runs, it asks the owning
 * ScriptTablePanel to open the editor for the selected row.
 */
package com.zendeno.frontend.splitting.script;

import com.welneria.framework.gui.CellButton;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

@SuppressWarnings("serial")
public class EditScriptButton extends CellButton implements ActionListener {

    // -----------------------------------------------------------------------
    // Private class members
    // -----------------------------------------------------------------------

    private final static String editScriptLabel = "Edit Script";


    // -----------------------------------------------------------------------
    // Public class members
    // -----------------------------------------------------------------------

    // give it some padding
    public static final int preferredWidth = new JButton(editScriptLabel).getPreferredSize().width + 6;


    // -----------------------------------------------------------------------
    // Private members
    // -----------------------------------------------------------------------

    private ScriptTablePanel panel;


    // -----------------------------------------------------------------------
    // Constructor
    // -----------------------------------------------------------------------

    /**
     * Constructor.
     */
    public EditScriptButton(ScriptTablePanel panel) {
        super(editScriptLabel, null);
        this.panel = panel;
    }


    // -----------------------------------------------------------------------
    // Implementation of the ActionListener interface
    // -----------------------------------------------------------------------

    @Override
    public void actionPerformed(ActionEvent e) {
        // Acts on the table's selected row rather than on a row stored in the button;
        // updateSelected does nothing if no row is selected.
        panel.updateSelected();
    }

}

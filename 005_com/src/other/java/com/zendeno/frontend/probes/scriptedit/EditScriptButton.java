/*
 * Edit button for script table rows; each action event asks the owning ScriptListPanel to edit its
 * selected row. BUTTON_WIDTH is a plain JButton's preferred width for the same label plus 6
 * pixels, and it fixes the width of the EDIT column.
 */
package com.zendeno.frontend.probes.scriptedit;

import com.welneria.framework.gui.PairedButton;
import com.zendeno.frontend.FrontendMessages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

public class EditScriptButton extends PairedButton implements ActionListener {
    private static final String EDIT_LABEL = FrontendMessages.getMessage("edit.script.action");

    public static final int BUTTON_WIDTH = new JButton(EDIT_LABEL).getPreferredSize().width + 6;

    private ScriptListPanel owner;

    public EditScriptButton(ScriptListPanel owner) {
        super(EDIT_LABEL, null);
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e) {
        owner.editSelected();
    }
}

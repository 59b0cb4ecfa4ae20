/*
 * A button cell for the script table's edit column; a click asks the owning ProbeScriptListPanel
 * to edit the selected script.
 */
package com.zendeno.frontend.tags.probes.scripts;

import com.welneria.framework.gui.TableButtonCell;
import com.zendeno.frontend.FrontendMessages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

public class EditScriptAction extends TableButtonCell implements ActionListener {

    private static final String EDIT_LABEL = FrontendMessages.getMessage("edit.script.action");
    /**
     * Measured once at class load from a button with the same label, plus 6 pixels;
     * ProbeScriptColumn uses it as the edit column's fixed width.
     */
    public static final int EDIT_BUTTON_WIDTH = new JButton(EDIT_LABEL).getPreferredSize().width + 6;

    private ProbeScriptListPanel owner;

    public EditScriptAction(ProbeScriptListPanel owner) {
        super(EDIT_LABEL, null);
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.editSelectedScript();
    }
}

/*
 * Table button cell whose action event makes the owning ScriptTablePanel open the script editor
 * for the selected row.
 */
package com.zendeno.frontend.probe.script;

import com.welneria.framework.gui.TableButtonCell;
import com.zendeno.frontend.FrontendMessages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

public class EditScriptAction extends TableButtonCell implements ActionListener {
    private static final String label = FrontendMessages.getMessage("edit.script.action");
    // width of the edit button column
    public static final int BUTTON_WIDTH = new JButton(label).getPreferredSize().width + 6;

    private ScriptTablePanel panel;

    public EditScriptAction(ScriptTablePanel panel) {
        super(label, null);
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        panel.applySelected();
    }
}

package com.zendeno.frontend.splitting.script;

import com.welneria.framework.gui.DualButtonPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 * Serves as both renderer and editor of the EDIT column; a click opens the edit dialog for the
 * selected row of the owning panel.
 */
public class EditScriptButton extends DualButtonPanel implements ActionListener {
    private static final String label = "Edit Script";
    /**
     * Width of a plain JButton with the same label plus 6 pixels; the EDIT column uses it as its
     * fixed width so the label fits.
     */
    public static final int preferredWidth = new JButton(label).getPreferredSize().width + 6;

    private ScriptTablePanel scriptPanel;

    /**
     * Constructor for the button.
     *
     * @param scriptPanel the script panel that contains the button
     */
    public EditScriptButton(ScriptTablePanel scriptPanel) {
        super(label, null);
        this.scriptPanel = scriptPanel;
    }

    /**
     * An action has been performed. Brings up the edit dialog for the selected script.
     *
     * @param e An event that indicates the action that has occurred.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        scriptPanel.editSelected();
    }
}

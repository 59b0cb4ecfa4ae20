/*
 * Listener on AbstractSelectionPanel's export checkbox. Each time the box becomes checked, it
 * shows an information message, tied to the selection steps export help topic, saying the XML goes
 * to a file with the report's name and the _selection_steps.xml suffix. Unchecking shows nothing.
 */
package com.zendeno.frontend.selection.view;

import com.zendeno.settings.HelpTopic;
import com.zendeno.frontend.FrontendUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

class ExportHintListener implements ActionListener {
    final AbstractSelectionPanel panel;

    ExportHintListener(AbstractSelectionPanel abstractSelectionPanel) {
        panel = abstractSelectionPanel;
    }

    @Override
    public void actionPerformed(ActionEvent arg0) {
        if (panel.exportCheckBox.isSelected()) {
            FrontendUtil.showMessage(panel,
                "<html>The selection steps will be exported in XML format to a file" +
                    "<br>with the same name and the suffix <b>_selection_steps.xml</b>.",
                JOptionPane.INFORMATION_MESSAGE, HelpTopic.SELECTION_STEPS_EXPORT);
        }
    }
}

package com.zendeno.frontend.probes;

import com.welneria.base.model.collections.ElementList;
import com.welneria.framework.gui.ValidationHelper;
import com.zendeno.config.SessionConfig;
import com.zendeno.core.entries.NamedProbeEntry;
import com.zendeno.frontend.tags.config.editors.NamedEntryEditor;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A labeled script entry of a probe panel: a one-line field with the script and a button that
 * opens the script in a larger text area.
 */
public class ScriptEditorField extends NamedEntryEditor<NamedProbeEntry> {

    private final JButton editButton;
    private SessionConfig scriptEnvironment;

    public ScriptEditorField(String label) {
        super(label, new ValidationHelper(false, false), new ElementList<>(), new ElementList<>(), null);
        editButton = registerComponent(new JButton("..."));
        editButton.setToolTipText(label);
        editButton.addActionListener(e -> editScript());
        add(editButton, BorderLayout.EAST);
    }

    public JButton getEditButton() {
        return editButton;
    }

    /**
     * @param scriptEnvironment the session configuration the script is compiled against
     */
    public void setScriptEnvironment(SessionConfig scriptEnvironment) {
        this.scriptEnvironment = scriptEnvironment;
    }

    public SessionConfig getScriptEnvironment() {
        return scriptEnvironment;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        editButton.setEnabled(enabled);
    }

    /**
     * Called when the panel of the field is closed.
     */
    public void dispose() {
        release();
    }

    private void editScript() {
        JTextArea textArea = new JTextArea(getValue(), 12, 60);
        int result = JOptionPane.showConfirmDialog(this, new JScrollPane(textArea), getTitle(), JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE);
        if (result == JOptionPane.OK_OPTION) {
            setValue(textArea.getText());
        }
    }
}

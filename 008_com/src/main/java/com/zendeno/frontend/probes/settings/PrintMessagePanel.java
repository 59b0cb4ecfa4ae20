/*
 * Edits the text of a PrintMessageAction with one labelled field. update loads the message after
 * super.update(), reset stores the trimmed text before super.reset(), and a "message" key passed
 * to showMessage moves focus to the field.
 */
package com.zendeno.frontend.probes.settings;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import com.zendeno.action.PrintMessageAction;

public class PrintMessagePanel extends TriggerPanel {
    private JTextField messageField;

    public PrintMessagePanel(ActionTablePanel owner) {
        super(owner);
    }

    @Override
    public void showMessage(String message) {
        super.showMessage(message);
        if (message.equals("message"))
            messageField.requestFocus();
    }

    @Override
    public void reset() {
        // Trimming means a message made only of spaces is stored as an empty string.
        getSettings().setMessage(messageField.getText().trim());
        super.reset();
    }

    @Override
    protected void update() {
        super.update();
        PrintMessageAction settings = getSettings();
        messageField.setText(settings.getMessage());
    }

    private PrintMessageAction getSettings() {
        return (PrintMessageAction) getItem();
    }

    @Override
    protected void initRenderer() {
        super.initRenderer();
        messageField = new JTextField();
        styleTextField(messageField);
    }

    @Override
    protected JComponent createBody() {
        // Two columns: the label at its natural width and the field filling the rest.
        JPanel result = new JPanel(new MigLayout("insets 0, wrap", "[][fill, grow]", "[]"));
        styleComponent(result);
        result.add(styleComponent(new JLabel("Message:")));
        result.add(messageField);
        return result;
    }
}

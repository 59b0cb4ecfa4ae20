/*
 * Edits the text of a print-message action through one labelled text field. ensureBuilt loads the
 * action's message into the field. updateColors trims the field's text before storing it back, so
 * leading and trailing spaces never reach the action.
 */
package com.zendeno.frontend.probesettings;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.probe.action.PrintMessage;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class MessagePanel extends ActionPanel {

    private JTextField messageField;

    public MessagePanel(ActionTableModel owner) {
        super(owner);
    }

    @Override
    public void setTitle(String title) {
        super.setTitle(title);

        // Only a title of exactly "message" moves keyboard focus to the field.
        if (title.equals("message")) messageField.requestFocus();
    }

    @Override
    protected void updateColors() {
        super.updateColors();

        PrintMessage action = getPrintMessage();
        action.setMessage(messageField.getText().trim());
    }

    @Override
    protected void ensureBuilt() {
        super.ensureBuilt();

        PrintMessage action = getPrintMessage();
        messageField.setText(action.getMessage());
    }

    private PrintMessage getPrintMessage() {
        return (PrintMessage)getValue();
    }

    @Override
    protected void initRenderer() {
        super.initRenderer();

        messageField = new JTextField();
        makeWrapperTransparent(messageField);
    }

    @Override
    protected JComponent isTransparent() {
        // With wrap and two columns, the label and field sit on one row, and the field fills the
        // remaining width.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][fill, grow]", "[]"));
        makeWrapperTransparent(panel);

        panel.add(makeWrapperTransparent(new JLabel(FrontendMessages.getMessage("message.label"))));
        panel.add(messageField);

        return panel;
    }

}

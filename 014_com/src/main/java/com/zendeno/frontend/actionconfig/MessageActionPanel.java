/*
 * Edits the text of a MessageAction in a single labelled field. loadFromAction copies the message
 * into the field, and applyToAction writes the trimmed text back. When the "message" property is
 * reported as changed, the field requests focus.
 */
package com.zendeno.frontend.actionconfig;

import com.zendeno.settings.trigger.action.MessageAction;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class MessageActionPanel extends ActionPanel {
    private JTextField messageField;

    public MessageActionPanel(ActionListPanel p) { super(p); }

    @Override
    public void onPropertyChanged(String property) {
        super.onPropertyChanged(property);

        if (property.equals("message")) {
            messageField.requestFocus();
        }
    }

    @Override
    protected void applyToAction() {
        super.applyToAction();
        MessageAction c = getConfig();
        // Leading and trailing whitespace is dropped, so "  Hello " is stored as "Hello".
        c.setMessage(messageField.getText().trim());
    }

    @Override
    protected void loadFromAction() {
        super.loadFromAction();
        MessageAction c = getConfig();
        messageField.setText(c.getMessage());
    }

    private MessageAction getConfig() {
        return (MessageAction) getAction();
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        messageField = new JTextField();
        registerComponent(messageField);
    }

    @Override
    protected JComponent createPanel() {
        // The second column fills and grows, so the text field stretches while the label keeps its
        // natural width.
        JPanel p = new JPanel(new MigLayout("insets 0, wrap", "[][fill, grow]", "[]"));
        registerComponent(p);
        p.add(registerComponent(new JLabel("Message:")));
        p.add(messageField);

        return p;
    }
}

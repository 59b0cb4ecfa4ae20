/*
 * Edits the text of a message action through one text field. load copies the action's message into
 * the field, save writes the trimmed field text back, and onFocusRequest moves focus to the field
 * when asked for the "message" attribute.
 */
package com.zendeno.frontend.settings.editors;

import com.zendeno.backend.triggers.actions.MessageAction;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings({"ALL"})
public class MessagePanel extends ActionEditor {
    private JTextField messageField;

    public MessagePanel(ActionTableModel model) {
        super(model);
    }

    @Override
    public void onFocusRequest(String attribute) {
        super.onFocusRequest(attribute);
        // attribute is dereferenced here, so callers must pass a non-null name; other names are
        // left to the base editor.
        if (attribute.equals("message")) {
            messageField.requestFocus();
        }
    }

    @Override
    protected void save() {
        super.save();
        MessageAction action = getModel();
        // Leading and trailing blanks are dropped, so "  hi " is stored as "hi".
        action.setMessage(messageField.getText().trim());
    }

    @Override
    protected void load() {
        super.load();
        MessageAction action = getModel();
        messageField.setText(action.getMessage());
    }

    private MessageAction getModel() {
        return (MessageAction) getAction();
    }

    @Override
    protected void init() {
        super.init();
        messageField = new JTextField();
        registerComponent(messageField);
    }

    @Override
    protected JComponent createPanel() {
        JPanel p = new JPanel(new MigLayout("insets 0, wrap", "[][fill, grow]", "[]"));
        registerComponent(p);

        p.add(registerComponent(new JLabel(FrontendMessages.getMessage("message.label"))));
        p.add(messageField);

        return p;
    }
}

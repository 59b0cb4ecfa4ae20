/*
 * Edits the message text of a PrintMessageAction in a single text field. build fills the field
 * from the action, commit stores it with surrounding whitespace removed, and the label "message"
 * moves focus to it.
 */
package com.zendeno.frontend.probe.tracking;

import com.zendeno.action.PrintMessageAction;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class PrintMessagePanel 
    extends ActionPanel
{
    private JTextField messageField;
    
    public PrintMessagePanel(ActionEditor host) {
        super(host);
    }

    @Override
	public void setLabel(String text) {
        super.setLabel(text);
        if (text.equals("message"))
            messageField.requestFocus();
    }

    @Override
	public void commit() {
        getPrintMessageAction().setMessage(messageField.getText().trim());
        super.commit();
    }

    @Override
	protected void build() {
        super.build();
        PrintMessageAction action = getPrintMessageAction();
        messageField.setText(action.getMessage());
    }

    private PrintMessageAction getPrintMessageAction() {
        return (PrintMessageAction) getItem();
    }
        
    @Override
	protected void initCellRenderer() {
        super.initCellRenderer();
        // Created here, so build, commit and setLabel require initCellRenderer to have run.
        messageField = new JTextField();
        styleTextField(messageField);
    }
    
    @Override
	protected JComponent createExtraComponent() {
        // A label column and a growing field column on one row.
        JPanel p = new JPanel(new MigLayout("insets 0, wrap", "[][fill, grow]", "[]"));
        styleComponent(p);
        p.add(styleComponent(new JLabel("Message:")));
        p.add(messageField);
        return p;
    }
}

/*
 * Holds the current choice as text, which only setText and clearSelection change. isEmpty treats a
 * blank field or the placeholder as empty. Focus given to the panel moves to the button, and
 * setEnabled switches both child components.
 */
package com.zendeno.frontend.export;

import com.welneria.framework.gui.FileDialogs;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Panel which displays a read-only text field and a button that triggers the selection.
 */
public abstract class SelectionPanel extends JPanel implements ComponentSource {

    /**
     * isEmpty compares against this text, so a chosen value equal to it also counts as empty.
     */
    private static final String EMPTY_TEXT = "[no selection]";

    private JTextField textField;
    /**
     * Package-private so FocusRequestListener can move focus to it.
     */
    JButton button;

    /**
     * These hooks run in this order during construction, which is before a subclass's own field
     * initializers. layoutComponents and addListeners rely on the fields made by createFields.
     */
    protected SelectionPanel() {
        createFields();
        layoutComponents();
        addListeners();
    }

    public void focusButton() {
        button.requestFocus();
    }

    public boolean isEmpty() {
        return textField.getText().trim().length() == 0 || textField.getText().equals(EMPTY_TEXT);
    }

    @Override
    public JComponent getEditorComponent() {
        return this;
    }

    public String getText() {
        return textField.getText();
    }
    
    public void clearSelection() {
        textField.setText(EMPTY_TEXT);
    }

    /**
     * Disabling a JPanel does not disable its children, so both children are switched explicitly.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        textField.setEnabled(enabled);
        button.setEnabled(enabled);
    }

    protected void createFields() {
        textField = new JTextField(EMPTY_TEXT);
        textField.setEditable(false);
        button = FileDialogs.createBrowseButton();
        button.setName("change");
    }

    /**
     * The text field takes all extra width (weightx 1, horizontal fill), and the button keeps its
     * preferred size to its right.
     */
    protected void layoutComponents(){
        setLayout(new GridBagLayout());

        GridBagConstraints gbcTextField = new GridBagConstraints();
        gbcTextField.gridx = GridBagConstraints.RELATIVE;
        gbcTextField.weightx = 1;
        gbcTextField.fill = GridBagConstraints.HORIZONTAL;
        add(textField, gbcTextField);

        GridBagConstraints gbcButton = new GridBagConstraints();
        gbcButton.weightx = 0;
        gbcButton.fill = GridBagConstraints.NONE;
        add(button, gbcButton);
    }

    protected void addListeners() {
        button.addActionListener(new SelectionButtonListener(this));
        addFocusListener(new FocusRequestListener(this));
    }

    protected abstract void onActivate();

    /**
     * The path is trimmed before display; a null path throws.
     */
    protected void setText(String path) {
        textField.setText(path.trim());
    }

    /**
     * Returns null while the panel is not inside a window.
     */
    protected Window getParentWindow() {
        return (Window)SwingUtilities.getAncestorOfClass(Window.class, this);
    }

}

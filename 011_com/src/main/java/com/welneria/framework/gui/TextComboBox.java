package com.welneria.framework.gui;

import com.formdev.flatlaf.ui.FlatRoundBorder;
import com.formdev.flatlaf.ui.FlatUIUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.ComboBoxEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.MutableComboBoxModel;
import javax.swing.border.Border;

public class TextComboBox extends ComboBoxBase<String> {
    private static final Border DEFAULT_BORDER = ModalSupport.createEmptyBorder(1, 5, 1, 3);

    private PromptField field;

    /**
     * This method iterates items in the mutable combo box model looking for the given item, and
     * does nothing if the item exists. If the item does not exist and is not empty, then the model
     * is modified with an insertElementAt(item, 0) to insert at index 0.
     */
    public static void addUniqueItem(MutableComboBoxModel<String> cme, String item) {
        boolean exists = false;
        for (int count = cme.getSize(), i = 0; i < count; i++)
            if (cme.getElementAt(i).equals(item)) {
                exists = true;
                break;
            }
        // Empty strings are never added, and new items go to the top. Comparison uses equals on
        // existing elements, so a null item or a null element throws.
        if (!exists && !item.isEmpty()) cme.insertElementAt(item, 0);
    }

    public TextComboBox(PromptField initialValue, MutableComboBoxModel<String> model) {
        super(model);
        // A null field is replaced by a basic prompt field.
        if (initialValue == null) initialValue = new PromptField.Basic();
        this.field = initialValue;
        // Action events from the field are fired as the combo box's own action events.
        field.onAction(e -> fireActionEvent());
        setEditable(true);
        // Clear border of the text field so it doesn't show twice in combo box
        ComponentCustomizer.customize(this, TextComboBox::clearBorder);
        // This disables integrated functionality of prompt text
        field.setPromptEnabled(false);
        // The prompt must be disabled before the field is embedded in the editor.
        setEditor(new ComboEditorPanel());
        // Below disables default behaviour when the enter is pressed
        ActionMap actionMap = this.getActionMap();
        // Swallows ENTER at the combo level; the field's own action already fires the combo action
        // event.
        actionMap.put("enterPressed", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // do nothing
            }
        });

        // Repaint the combo box when the focus of the text field changes, so that the border
        // that depends on the text field's focus is updated.
        JTextField textField = field.getTextField();
        textField.addFocusListener(
                new FocusListener() {
                    @Override
                    public void focusGained(final FocusEvent e) {
                        TextComboBox.this.repaint();
                    }

                    @Override
                    public void focusLost(final FocusEvent e) {
                        TextComboBox.this.repaint();
                    }
                });

        // The round border shows focus according to the embedded text field, because the combo box
        // itself never holds the focus. The focus listeners above trigger the repaint it needs.
        setBorder(
                new FlatRoundBorder() {
                    protected boolean isFocused(Component c) {
                        return FlatUIUtils.isPermanentFocusOwner(textField);
                    }
                });
    }

    private void clearBorder() {
        // Runs on every UI update, because a look-and-feel change would put the field's own border
        // back.
        field.setBorder(null);
    }

    public PromptField getField() {
        return field;
    }

    public com.welneria.framework.common.FieldState getFieldState() {
        return field.getState();
    }

    public void addIfAbsent(String item) {
        // Assumes the current model is mutable; a model set through setModel that is not mutable
        // throws ClassCastException here.
        TextComboBox.addUniqueItem((MutableComboBoxModel<String>) getModel(), item);
    }

    @Override
    public Dimension getMinimumSize() {
        Dimension dim = super.getMinimumSize();

        // A fixed minimum of 120 px width and the theme's field height, whatever the superclass
        // computes.
        dim.width = 120;
        dim.height = ThemeColors.textFieldHeight;
        return dim;
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension dim = super.getPreferredSize();

        dim.height = ThemeColors.textFieldHeight;
        return dim;
    }

    public void clearItems() {
        // Replaces the model instead of emptying it, so listeners registered on the old model no
        // longer see changes.
        setModel(new DefaultComboBoxModel<String>());
    }

    /**
     * An editor implementation for this combo box that embeds the field.
     */
    private class ComboEditorPanel extends JPanel implements ComboBoxEditor {

        public ComboEditorPanel() {

            setLayout(new BorderLayout());

            setBackground(ThemeColors.textFieldBackground);
            setOpaque(true);

            add(field, BorderLayout.CENTER);
            setBorder(DEFAULT_BORDER);
        }

        /** {@inheritDoc} */
        @Override
        public synchronized void addKeyListener(final KeyListener listener) {
            // Key listeners go to the inner text field, which is the component that actually
            // receives key events.
            field.getTextField().addKeyListener(listener);
        }

        @Override
        public boolean isFocusable() {
            // The panel doesn't take focus; focus is given to the embedded field in addNotify().
            return false;
        }

        /**
         * Moves the focus to the embedded field when the editor is added.
         *
         * @see javax.swing.JComponent#addNotify
         */
        @Override
        public void addNotify() {
            super.addNotify();
            field.requestFocusInWindow();
        }

        /** {@inheritDoc} */
        @Override
        public Component getEditorComponent() {
            return this;
        }

        /** {@inheritDoc} */
        @Override
        public void setItem(final Object anObject) {
            // Null clears the field rather than showing "null".
            field.setText(anObject == null ? null : anObject.toString());
        }

        /** {@inheritDoc} */
        @Override
        public Object getItem() {
            return field.getText();
        }

        /** {@inheritDoc} */
        @Override
        public void selectAll() {
            field.getTextField().selectAll();
        }

        /** {@inheritDoc} */
        @Override
        public void addActionListener(final ActionListener l) {
            field.getTextField().addActionListener(l);
        }

        /** {@inheritDoc} */
        @Override
        public void removeActionListener(final ActionListener l) {
            field.getTextField().removeActionListener(l);
        }
    }
}

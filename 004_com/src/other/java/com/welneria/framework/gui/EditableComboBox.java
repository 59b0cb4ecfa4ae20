/*
 * Provides an editable string combo box whose editor is replaced by a panel holding a
 * FieldDecorations field, so the field's text is the edited item. The constructor wires the
 * field's actions to the combo's action event, swaps in the editor, disables the enter binding and
 * repaints the combo on the field's focus changes. ComboEditor forwards item, selection and
 * listener calls to that same field. Both minimum and preferred height are pinned to
 * UiConstants.comboBoxHeight.
 */
package com.welneria.framework.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.AbstractAction;
import javax.swing.ComboBoxEditor;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class EditableComboBox extends JComboBox<String>
{
    private FieldDecorations searchField;

    public EditableComboBox(ComboBoxModel<String> model) {
        this(new FieldDecorations.Default(), model);
    }

    public EditableComboBox(FieldDecorations searchField, ComboBoxModel<String> model) {
        super(model);

        // A null decorations argument falls back to the default field, so the searchField member
        // is never null after construction.
        if (searchField == null) {
            searchField = new FieldDecorations.Default();
        }
        this.searchField = searchField;
        // Each action of the field is re-fired as the combo's own action event.
        searchField.addActionListener(e -> fireActionEvent());

        setEditable(true);
        // The field's own border and decorations are dropped because the wrapping editor panel
        // takes over the original editor's border.
        searchField.setBorder(null);
        searchField.setDecorationsVisible(false);

        // getEditor() still returns the default editor at this point; ComboEditor reads only its
        // component's border.
        setEditor(new ComboEditor(getEditor()));

        // Disable the default action of the enter key.
        getActionMap().put("enterPressed", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Do nothing.
            }

        });

        // Repaints the combo whenever the inner field gains or loses focus, so the combo's
        // focus-dependent painting follows the field.
        searchField.getTextField().addFocusListener(new FocusListener() {

            @Override
            public void focusGained(FocusEvent e)
            {
                repaint();
            }

            @Override
            public void focusLost(FocusEvent e)
            {
                repaint();
            }
        });
    }

    public FieldDecorations getSearchField() {
        return searchField;
    }

    public com.welneria.framework.util.FieldModel getEditorModel() {
        return searchField.getFieldModel();
    }

    @Override
    public Dimension getMinimumSize()
    {
        Dimension d = super.getMinimumSize();
        // The minimum width is fixed at 120 whatever the content, while getPreferredSize keeps its
        // computed width and only pins the height.
        d.width = 120;
        d.height = UiConstants.comboBoxHeight;
        return d;
    }

    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        d.height = UiConstants.comboBoxHeight;
        return d;
    }

    /**
     * Replaces the model with an empty one.
     */
    public void resetModel() {
        setModel(new DefaultComboBoxModel<>());
    }

    /**
     * Editor panel whose component is itself, with the shared field in the center. Under a dark
     * look-and-feel it is opaque with the field background; otherwise it is transparent.
     */
    private class ComboEditor extends JPanel implements ComboBoxEditor {

        public ComboEditor(ComboBoxEditor original) {
            setLayout(new BorderLayout());
            if (GuiUtils.isDarkLookAndFeel()) {
                setBackground(UiConstants.fieldBackground);
                setOpaque(true);
            }
            else {
                setOpaque(false);
            }
            add(searchField, BorderLayout.CENTER);
            setBorder(((JComponent)original.getEditorComponent()).getBorder());
        }

        @Override
        public Component getEditorComponent() {
            return this;
        }

        @Override
        public void setItem(Object anObject) {
            // A null item sets null text; any other item is shown through toString.
            EditableComboBox.this.searchField.setText(anObject == null ? null : anObject.toString());
        }

        @Override
        public Object getItem() {
            return EditableComboBox.this.searchField.getText();
        }

        @Override
        public void selectAll() {
            EditableComboBox.this.searchField.getTextField().selectAll();
        }

        @Override
        public void addActionListener(ActionListener l) {
            EditableComboBox.this.searchField.getTextField().addActionListener(l);
        }

        @Override
        public void removeActionListener(ActionListener l) {
            EditableComboBox.this.searchField.getTextField().removeActionListener(l);
        }

        @Override
        public void addNotify() {
            super.addNotify();
            // Requests focus for the field each time the editor is added to a displayable
            // hierarchy.
            EditableComboBox.this.searchField.requestFocusInWindow();
        }
    }
}

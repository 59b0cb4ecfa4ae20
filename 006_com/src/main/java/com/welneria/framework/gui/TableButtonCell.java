package com.welneria.framework.gui;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 * A table cell that shows a button, serving as both renderer and editor of its column. One button
 * draws the cells; the editor's button takes the click. Without a listener, a subclass that is an
 * ActionListener itself receives the clicks.
 */
public class TableButtonCell extends ComboBoxRenderer {

    private static final Insets NO_MARGIN = new Insets(0, 0, 0, 0);

    private final JButton rendererButton;
    private final JButton editorButton;

    public TableButtonCell(String text, ActionListener listener) {
        rendererButton = createButton(text);
        editorButton = createButton(text);
        if (listener == null && this instanceof ActionListener) {
            listener = (ActionListener)this;
        }
        if (listener != null) {
            editorButton.addActionListener(listener);
        }
        // The click ends the editing, so the cell is drawn by the renderer again.
        editorButton.addActionListener(e -> stopCellEditing());
    }

    private static JButton createButton(String text) {
        JButton button = new JButton(text);
        button.setMargin(NO_MARGIN);
        button.setFocusPainted(false);
        return button;
    }

    public JButton getButton() {
        return editorButton;
    }

    @Override
    protected Component createRendererComponent(Object value, boolean selected, boolean hasFocus) {
        return rendererButton;
    }

    @Override
    protected Component createEditorComponent(Object value, boolean selected) {
        return editorButton;
    }
}

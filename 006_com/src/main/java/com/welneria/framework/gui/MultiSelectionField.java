package com.welneria.framework.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * A field that shows a multiple selection out of a fixed list of items as one line of text. Its
 * button opens a popup with a check box per item; every change of the selection, by the user or by
 * setSelection, calls selectionChanged. Nothing opens while the owner or the field is disabled.
 * Subclasses give the text of a selection and a key that names the field.
 */
public abstract class MultiSelectionField<T> extends JPanel {

    private final Component owner;
    private final List<T> items = new ArrayList<>();
    private final List<T> selection = new ArrayList<>();
    private final JLabel textLabel = new JLabel(" ");
    private final JButton chooseButton = new JButton("...");

    protected MultiSelectionField(Component owner) {
        super(new BorderLayout(4, 0));
        this.owner = owner;
        setOpaque(false);
        textLabel.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));
        add(textLabel, BorderLayout.CENTER);
        add(chooseButton, BorderLayout.EAST);
        chooseButton.addActionListener(e -> showPopup());
        textLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                showPopup();
            }
        });
    }

    /**
     * Sets the items to choose from, each passed through convertItem. The selection is cleared.
     */
    @SuppressWarnings("unchecked")
    public void setItems(Collection<?> newItems) {
        items.clear();
        for (Object item : newItems) {
            items.add((T)convertItem(item));
        }
        selection.clear();
        updateText();
    }

    /**
     * Selects the given items that are among the items, in the order of the items.
     */
    public void setSelection(List<T> newSelection) {
        selection.clear();
        for (T item : items) {
            if (newSelection.contains(item)) {
                selection.add(item);
            }
        }
        selectionChanged();
    }

    /**
     * A copy of the selected items in the order of the items.
     */
    public List<T> getSelection() {
        return new ArrayList<>(selection);
    }

    protected void selectionChanged() {
        updateText();
    }

    protected abstract String getSelectionText(List<T> list);

    protected abstract String getSelectionKey();

    protected Object convertItem(Object o) {
        return o;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        textLabel.setEnabled(enabled);
        chooseButton.setEnabled(enabled);
    }

    @Override
    public void addNotify() {
        super.addNotify();
        if (getName() == null) {
            setName(getSelectionKey());
        }
    }

    private void updateText() {
        String text = getSelectionText(getSelection());
        textLabel.setText(text);
        textLabel.setToolTipText(text);
    }

    private void showPopup() {
        if (!isEnabled() || (owner != null && !owner.isEnabled())) {
            return;
        }
        JPopupMenu popup = new JPopupMenu();
        JPanel panel = new JPanel(new java.awt.GridLayout(0, 1));
        panel.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
        for (T item : items) {
            JCheckBox checkBox = new JCheckBox(String.valueOf(item), selection.contains(item));
            checkBox.addActionListener(e -> {
                List<T> newSelection = getSelection();
                if (checkBox.isSelected()) {
                    newSelection.add(item);
                } else {
                    newSelection.remove(item);
                }
                setSelection(newSelection);
            });
            panel.add(checkBox);
        }
        popup.add(panel);
        popup.show(this, 0, getHeight());
    }
}

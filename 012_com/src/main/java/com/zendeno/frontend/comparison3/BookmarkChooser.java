/*
 * Combo box for picking a bookmark node, with a placeholder text entry at index 0 that stands for
 * no choice. setBookmarks rebuilds the list and keeps the previous pick when an equal node is
 * still present. getSelectedBookmark maps the placeholder to null, and the nested renderer shows
 * each node by its name with a colour swatch.
 */
package com.zendeno.frontend.comparison3;

import com.app.ui.ColorSwatchIcon;
import com.zendeno.core.model.ProfileNode;

import java.awt.Color;
import java.awt.Component;
import java.util.LinkedList;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

public class BookmarkChooser extends JComboBox {
    public BookmarkChooser() {
        resetItems();
        setRenderer(new BookmarkCellRenderer());
    }

    public void setBookmarks(LinkedList<ProfileNode> bookmarks) {
        Object item = getSelectedItem();
        // The placeholder is a String, so when it was selected there is nothing to restore. After
        // the rebuild, Swing's auto-selection of the first added item leaves index 0 selected.
        ProfileNode previousNode = item instanceof ProfileNode ? (ProfileNode) item : null;
        resetItems();
        for (ProfileNode node: bookmarks) {
            addItem(node);
            if (node.equals(previousNode))
                setSelectedItem(node);
        }
    }

    public void resetItems() {
        removeAllItems();
        addItem("[Choose one]");
    }

    public ProfileNode getSelectedBookmark() {
        if (getSelectedIndex() == 0) {
            return null;
        } else {
            return (ProfileNode) getSelectedItem();
        }
    }

    private static class BookmarkCellRenderer extends DefaultListCellRenderer {
        public BookmarkCellRenderer() {
            setIconTextGap(5);
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // The super call applies the selection colours and the default text. ProfileNode cells
            // then replace the text and the icon, and any other value gets no icon.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value instanceof ProfileNode) {
                ProfileNode node = (ProfileNode) value;
                setText(node.getName());
                icon.setColor(node.getColor());
                setIcon(icon);
            } else {
                setIcon(null);
            }
            return this;
        }

        /**
         * One swatch is shared by every cell and recoloured before each use.
         */
        private ColorSwatchIcon icon = new ColorSwatchIcon(Color.BLACK);
    }
}

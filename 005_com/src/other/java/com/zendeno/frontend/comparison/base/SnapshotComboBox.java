/*
 * Combo box of snapshot markers whose index 0 is always a "choose one" placeholder string.
 * getSelectedSnapshot returns null for that placeholder and the chosen Marker otherwise. populate
 * rebuilds the items and reselects the previous marker when an equal one is still present. The
 * renderer shows each marker's text next to an icon in the marker's color.
 */
package com.zendeno.frontend.comparison.base;

import com.welneria.framework.gui.ColorIcon;
import com.welneria.framework.wizard.Marker;
import com.zendeno.frontend.FrontendMessages;

import java.awt.Color;
import java.awt.Component;
import java.util.LinkedList;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

public class SnapshotComboBox  extends JComboBox<Object> {

    public SnapshotComboBox() {
        reset();
        setRenderer(new SnapshotRenderer());
    }

    /**
     * snapshotMarkers must not be null, because the loop iterates it directly.
     */
    public void populate(LinkedList<Marker> snapshotMarkers) {
        Object selected = getSelectedItem();
        Marker selectedSnapshot;
        // The placeholder is a String, not a Marker, so choosing it leaves no selection to
        // restore.
        if (selected instanceof Marker)
            selectedSnapshot = (Marker) selected;
        else
            selectedSnapshot = null;
        // reset clears the items, which is why the previous selection is read before it.
        reset();
        for (Marker item : snapshotMarkers) {
            addItem(item);
            if (item.equals(selectedSnapshot))
                setSelectedItem(item);
        }
    }

    public void reset() {
        removeAllItems();
        addItem("[" + FrontendMessages.getMessage("choose.one.menu") + "]");
    }

    public Marker getSelectedSnapshot() {
        // Index 0 is always the placeholder.
        if (getSelectedIndex() == 0)
            return null;
        return (Marker) getSelectedItem();
    }

    private static class SnapshotRenderer extends DefaultListCellRenderer {

        /**
         * One icon is shared by every cell and recolored for each marker it paints.
         */
        private ColorIcon colorIcon;

        public SnapshotRenderer() {
            this.colorIcon = new ColorIcon(Color.BLACK);
            setIconTextGap(5);
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index,
                                                      boolean isSelected, boolean cellHasFocus) {
            // super applies the list's selection colors and toString text, and the marker text
            // then replaces that text.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value instanceof Marker) {
                Marker marker = (Marker) value;
                setText(marker.getText());
                colorIcon.setColor(marker.getColor());
                setIcon(colorIcon);
            } else {
                // The renderer is reused, so the icon must be cleared for the placeholder row.
                setIcon(null);
            }
            return this;
        }
    }

}

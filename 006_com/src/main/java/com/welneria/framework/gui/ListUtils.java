package com.welneria.framework.gui;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Helpers of the lists in dialogs and selector bars.
 */
public class ListUtils {

    private ListUtils() {
    }

    /**
     * Sets the renderer of the list.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void setCellRenderer(JList list, ListCellRenderer renderer) {
        list.setCellRenderer(renderer);
    }

    public static void installRenderer(JList list, ListCellRenderer renderer) {
        setCellRenderer(list, renderer);
    }
}

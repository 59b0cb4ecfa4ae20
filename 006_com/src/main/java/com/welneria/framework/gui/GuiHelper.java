package com.welneria.framework.gui;

import java.awt.Color;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;

/**
 * The GUI helpers of {@link SwingLafUtils} under the name the views use, with the few they call
 * in addition.
 */
public class GuiHelper extends EditorUiUtils {

    /**
     * The height of a line of text in trees and lists.
     */
    public static final int LINE_HEIGHT = Dimens.fieldHeight;

    protected GuiHelper() {
    }

    /**
     * A link to a topic of the documentation, to be put into a help text.
     */
    public static String createHelpLink(String text, String topic) {
        return HelpLabel.createHelpLink(text, topic);
    }

    /**
     * Shows the text in a help popup while the mouse is over the component.
     */
    public static void installTooltip(javax.swing.JComponent component, String text) {
        HelpLabel.setHelpText(component, text);
    }

    public static Color adaptColor(Color color) {
        return adjustColor(color);
    }

    public static Color panelBackground() {
        return getPanelBackground();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void installCellRenderer(JList list, ListCellRenderer renderer) {
        setCellRenderer(list, renderer);
    }

    /**
     * A scroll pane of a table view: without a border, with the table's background.
     */
    public static void configureScrollPane(JScrollPane scrollPane) {
        scrollPane.setBorder(javax.swing.BorderFactory.createEmptyBorder());
        whiteScrollViewport(scrollPane);
    }
}

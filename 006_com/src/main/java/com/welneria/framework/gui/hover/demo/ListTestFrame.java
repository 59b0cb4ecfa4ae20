/*
 * Standalone demo that puts a HoverList built from a fixed array of headings in the left half of a
 * split pane, with an empty panel on the right.
 */
package com.welneria.framework.gui.hover.demo;

import com.welneria.framework.gui.hover.HoverList;

import java.awt.Color;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

public class ListTestFrame extends JFrame {
    public ListTestFrame() {
        super("List Test");
        String[] headings = new String[]{"First Name", "Last Name", "Favorite Color", "Favorite Number", "Vegetarian"};
        HoverList list = new HoverList(headings);
        // The grey only shows outside the rows, because the renderer paints unselected rows white.
        list.setBackground(Color.LIGHT_GRAY);
        list.setCellRenderer(new ListCellBackgroundRenderer(this));
        JScrollPane scrollpane = new JScrollPane(list);
        JSplitPane pane = new JSplitPane();
        pane.setLeftComponent(scrollpane);
        pane.setRightComponent(new JPanel());
        this.getContentPane().add(pane, "Center");
    }

    public static void main(String[] arguments) {
        // The close listener is added before pack and setVisible, so closing the window exits the
        // process.
        JFrame frame = new ListTestFrame();
        frame.addWindowListener(new ListTestCloseListener());
        frame.pack();
        frame.setVisible(true);
    }
}

/*
 * List renderer for ThreadState values. Each row shows a color swatch from one shared
 * ThreadStatusPainter next to the state's label. The same component and painter are reused for
 * every row.
 */
package com.zendeno.frontend.threads.selector;

import com.zendeno.core.comm.command.ThreadState;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class ThreadStatusCellRenderer extends DefaultListCellRenderer {

    private ThreadStatusPainter painter = new ThreadStatusPainter(null, Color.BLACK);

    public ThreadStatusCellRenderer() {
        setIconTextGap(8);
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // When list is null the superclass setup is skipped.
        if (list != null) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

        ThreadState std = (ThreadState) value;
        // For a null value, icon and text keep whatever the superclass call or an earlier row
        // left.
        if (std != null) {
            painter.setStatus(std);
            setIcon(painter);
            setText(std.getLabel());
        }
        return this;
    }
}

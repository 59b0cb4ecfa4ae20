/*
 * Draws the entries of a ThreadListModel (the all-threads marker, group headers and threads) in a
 * combo box. For each value it picks a label and a base icon: the focused-thread marker, a state
 * color swatch, or a dead, thread or group icon. The closed box and the top row show that icon
 * directly. Other popup rows wrap it in an inner icon that also paints tree lines. The first and
 * last flags behind those lines are set by the model's getElementAt, so they describe whichever
 * row was fetched last.
 */
package com.zendeno.frontend.d.b.thread;

import com.welneria.framework.gui.ThemeColors;
import com.welneria.framework.gui.quicksearch.QuickSearchListRenderer;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.model.ThreadState;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JList;

public class ThreadCellRenderer extends QuickSearchListRenderer {

    public static final Icon groupIcon = DialogUtil.loadIcon("selector_group_16.png");
    public static final Icon threadIcon = DialogUtil.loadIcon("selector_thread_16.png");
    private static final Icon deadThreadIcon = DialogUtil.loadIcon("selector_thread_dead_16.png");


    /**
     * Pixel sizes for the tree drawing: icon box, indent of nested rows, x of the trunk line, and
     * length of a branch.
     */
    private static final int iconSize = 16;
    private static final int groupIndent = 12;
    private static final int lineOffset = 3;
    private static final int branchWidth = 7;

    public static final String ALL_GROUPS_LABEL = FrontendMessages.getMessage("all.thread.groups.label");

    private static final Icon markedIcon = DialogUtil.loadIcon("thread_marked.png");
    private static final int rowHeight = ThemeColors.LINE_HEIGHT + 2;

    private IndentIcon indentIcon;
    private Icon cellIcon;

    public static String getLabel(Object o) {
        return buildLabel(o, true);
    }

    /**
     * With groupable set, a non-virtual thread gets its group in brackets, e.g. "worker-1 [pool]".
     * Virtual threads and non-grouped calls get the bare name, and unknown values get a single
     * space.
     */
    private static String buildLabel(Object o, boolean groupable) {
        if (o == ThreadGroup.ALL_THREADS) {
            return ALL_GROUPS_LABEL;
        }
        if (o instanceof ThreadGroup) {
            ThreadGroup group = (ThreadGroup) o;
            return group.getName();
        }
        if (o instanceof ThreadRecord) {
            ThreadRecord thread = (ThreadRecord) o;
            if (groupable && !thread.isVirtual()) {
                return thread.getThreadName() + " [" + thread.getGroupName() + "]";
            } else {
                return thread.getThreadName();
            }
        }
        return " ";
    }

    public static Icon getIcon(Object o) {
        return chooseIcon(o, true);
    }

    /**
     * A thread with an end time above zero gets the dead icon only when threadEnd is set;
     * otherwise virtual threads share the group icon. Anything that is not a thread, including the
     * all-threads marker, gets the group icon.
     */
    public static Icon chooseIcon(Object o, boolean threadEnd) {
        if (o instanceof ThreadRecord) {
            ThreadRecord thread = (ThreadRecord) o;
            if (threadEnd && thread.getThreadEndTime() > 0) {
                return deadThreadIcon;
            } else if (thread.isVirtual()) {
                return groupIcon;
            } else {
                return threadIcon;
            }
        } else {
            return groupIcon;
        }
    }

    /**
     * Set by ThreadListModel.getElementAt for the row it fetches: first is true from the model's
     * group index onward, and last marks a thread followed by a group or by the end of the list.
     */
    private boolean first = false;
    private boolean last = false;
    private boolean indented = false;
    private ThreadListModel model;
    private ThreadColorLegend colorIcon;

    public ThreadCellRenderer(ThreadListModel model) {
        this.model = model;
        indentIcon = new IndentIcon();
        colorIcon = new ThreadColorLegend(null, Color.BLACK);
        putClientProperty("preventPureStroke", true);
    }

    public void setFirst(boolean first) {
        this.first = first;
    }

    public void setLast(boolean last) {
        this.last = last;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        if (list != null) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        }

        // Group headers and virtual threads sit at the outer level; everything else, ordinary
        // threads included, is drawn one level deeper.
        indented = !((value instanceof ThreadGroup) || (value instanceof ThreadRecord && ((ThreadRecord) value).isVirtual()));
        // Index -1 is the closed combo box, so only there do threads carry the group suffix.
        String text = buildLabel(value, index == -1);

        if (value instanceof ThreadRecord && model.getFocusedThread() == value) {
            cellIcon = markedIcon;
        } else {
            ThreadState status = null;
            if (value instanceof ThreadRecord) {
                status = model.getStatus((ThreadRecord) value);
            }

            if (status != null) {
                colorIcon.setFromStatus(status);
                cellIcon = colorIcon;
            } else {
                // model.isGroupable() is passed as threadEnd, so ended threads get the dead icon
                // only in groupable models.
                cellIcon = chooseIcon(value, model.isGroupable());
            }
        }

        // don't paint the tree icons on the button
        if (index <= 0) {
            setIcon(cellIcon);
        } else {
            setIcon(indentIcon);
        }
        setText(text);

        return this;
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension preferredSize = super.getPreferredSize();
        preferredSize.height = rowHeight;
        return preferredSize;
    }

    private class IndentIcon implements Icon {

        @Override
        public int getIconWidth() {
            // Example: not flat and indented gives 12 + 16 + 16 = 44 pixels; flat and not indented
            // gives 16.
            return getIndent() + iconSize + (indented ? iconSize : 0);
        }

        @Override
        public int getIconHeight() {
            return rowHeight;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Color oldColor = g.getColor();
            g.setColor(Color.DARK_GRAY);

            // Centers the inner icon vertically, e.g. a 20-pixel row and a 16-pixel icon give 2.
            int yOffset = (int) Math.floor(0.5 * (getIconHeight() - cellIcon.getIconHeight()));
            if (indented) {
                paintIndented(c, g, x, y, yOffset);
            } else {
                paintPlain(c, g, x, y, yOffset);
            }
            g.setColor(oldColor);
        }

        private void paintIndented(Component c, Graphics g, int x, int y, int yOffset) {
            if (!first) {
                int xStart = x + lineOffset;
                int yStart = y;
                int xEnd = x + lineOffset;
                int yEnd = y + getIconHeight();
                g.drawLine(xStart, yStart, xEnd, yEnd);
            }

            int indent = getIndent();
            // The row's own branch starts at indent + 7, i.e. 19 when not flat, and stops at
            // mid-height on the last thread of a group.
            drawBranch(g, x, y, indent + branchWidth, 9, last);

            int xOffset = indent + iconSize;
            cellIcon.paintIcon(c, g, xOffset, yOffset);
        }

        private int getIndent() {
            return model.isFlat() ? 0 : groupIndent;
        }

        private void paintPlain(Component c, Graphics g, int x, int y, int yOffset) {
            // A group row passes first as the stop flag, so from the group index onward the trunk
            // ends at mid-height.
            drawBranch(g, x, y, lineOffset, 9, first);
            cellIcon.paintIcon(c, g, groupIndent, yOffset);
        }

        /**
         * The branchWidth parameter hides the field of the same name, and callers pass 9. The
         * vertical line runs to mid-height when last is set and to the bottom otherwise.
         */
        private void drawBranch(Graphics g, int x, int y, int xBranchOffset, int branchWidth, boolean last) {
            int branchXStart = x + xBranchOffset;
            int height = getIconHeight();
            int halfHeight = (int) Math.floor(0.5 * height);
            int branchYStart = y + halfHeight;
            int lineY2 = last ? branchYStart : y + height;

            g.drawLine(branchXStart, y, branchXStart, lineY2); // |
            g.drawLine(branchXStart, branchYStart, branchXStart + branchWidth, branchYStart); // -
        }
    }
}

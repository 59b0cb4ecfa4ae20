/*
 * Renders the thread selector's rows (the all-threads marker, group rows and thread rows) as a
 * tree with connector lines. Each call picks the row text and an icon. The icon is the marked
 * image for the model's selected thread, a color swatch when the model holds a status for the
 * thread, or otherwise a static group, thread or dead-thread image. Popup rows above index 0 get a
 * TreeIndentIcon that draws the tree lines and then that icon. The firstChild and lastChild flags
 * come from ThreadListModel.getElementAt, so drawing depends on that call having just run for the
 * same row.
 */
package com.zendeno.frontend.threadselector;

import com.welneria.framework.gui.UiConstants;
import javax.swing.DefaultListCellRenderer;
import com.zendeno.core.heap.ThreadInfo2;
import com.zendeno.core.heap2.ThreadStatus2;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JList;

public class ThreadDisplay extends DefaultListCellRenderer
{
    public static final Icon GROUP_ICON = FrontendUtil.loadImage("selector_group_16.png");
    public static final ImageIcon THREAD_ICON = FrontendUtil.loadImage("selector_thread_16.png");
    private static final Icon THREAD_DEAD_ICON = FrontendUtil.loadImage("selector_thread_dead_16.png");

    private static final int ICON_SIZE = 16;
    private static final int INDENT_WIDTH = 12;
    private static final int LINE_OFFSET = 3;
    /**
     * With the values above the connector is 12 - 3 - 2 = 7 px.
     */
    private static final int CONNECTOR_LENGTH = INDENT_WIDTH - LINE_OFFSET - 2;
    public static final String ALL_GROUPS_LABEL = FrontendMessages.getMessage("all.thread.groups.label");
    private static final Icon MARKED_ICON = FrontendUtil.loadImage("thread_marked.png");
    private static final int ROW_HEIGHT = UiConstants.iconLabelHeight + 2;

    public static String getDisplayName(Object value)
    {
        // Appends the group in brackets, for example a thread "worker" in group "main" shows as
        // "worker [main]".
        return getText(value, true);
    }

    private static String getText(Object value, boolean appendGroup)
    {
        if (value == ThreadGroup.ALL_THREADS_MARKER)
            return ALL_GROUPS_LABEL;
        else if (value instanceof ThreadGroup)
            return ((ThreadGroup) value).getName();
        else if (value instanceof ThreadInfo2)
        {
            ThreadInfo2 threadInfo2 = (ThreadInfo2) value;
            if (appendGroup)
                return threadInfo2.getThreadName() + " [" +  threadInfo2.getGroupName() + "]";
            else
                return threadInfo2.getThreadName();
        }
        else
            return " ";
    }

    public static Icon getDefaultIcon(Object value)
    {
        return getIconFor(value, true);
    }

    /**
     * A thread whose end time is above zero counts as dead. Anything that is not a thread, the
     * marker included, gets the group image.
     */
    public static Icon getIconFor(Object value, boolean markDeadThreads)
    {
        if (value instanceof ThreadInfo2)
        {
            if (markDeadThreads && ((ThreadInfo2) value).getThreadEndTime()>0)
                return THREAD_DEAD_ICON;
            else
                return THREAD_ICON;
        }
        else
            return GROUP_ICON;
    }

    /**
     * Per-row state read by TreeIndentIcon. The one renderer instance serves every row, so these
     * fields describe whichever row was configured last.
     */
    private boolean firstChild = false;
    private boolean lastChild = false;
    private boolean threadRow = false;

    private ThreadListModel model;
    private ThreadInfoIcon colorIcon;
    private TreeIndentIcon indentIcon;
    private Icon currentIcon;

    public ThreadDisplay(ThreadListModel model)
    {
        this.model = model;
        indentIcon = new TreeIndentIcon();
        colorIcon = new ThreadInfoIcon(null, Color.BLACK);
        putClientProperty("preventPureStroke", true);
    }

    public void setFirstChild(boolean firstChild)
    {
        this.firstChild = firstChild;
    }

    public void setLastChild(boolean lastChild)
    {
        this.lastChild = lastChild;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
        // With a null list the base class styling is not applied; only text and icon are set.
        if (list!=null)
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

        threadRow = !(value instanceof ThreadGroup);
        // The group suffix is added only at index -1, the combo's own closed display, where the
        // tree context is not visible.
        String text = getText(value, index==-1);

        ThreadStatus2 info;

        // Identity check against the model's selected thread, which takes precedence over any
        // status swatch.
        if (value instanceof ThreadInfo2 && model.getSelectedThread() == value)
        {
            currentIcon = MARKED_ICON;
        }
        else
        {
            info = value instanceof ThreadInfo2 ? model.getThreadInfo((ThreadInfo2) value) : null;
            if (info!=null)
            {
                colorIcon.setThreadInfo(info);
                currentIcon = colorIcon;
            }
            else
                currentIcon = getIconFor(value, model.isMarkingDead());
        }

        // Index 0 is the marker and -1 is the closed display; both show the bare icon without tree
        // lines.
        if (index<=0)
            setIcon(currentIcon);
        else
            setIcon(indentIcon);

        setText(text);
        return this;
    }

    @Override
    public Dimension getPreferredSize()
    {
        Dimension preferredSize = super.getPreferredSize();
        // Row height is fixed regardless of the text's font size.
        preferredSize.height = ROW_HEIGHT;
        return preferredSize;
    }

    private class TreeIndentIcon implements Icon
    {
        @Override
        public int getIconWidth() { return indentWidth() + ICON_SIZE + (threadRow ? ICON_SIZE : 0); }

        @Override
        public int getIconHeight() { return ROW_HEIGHT; }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            Color oldColor = g.getColor();
            g.setColor(Color.DARK_GRAY);

            // Centers the inner icon vertically by flooring half the height difference.
            int iconY = (int) Math.floor(0.5 * (getIconHeight() - currentIcon.getIconHeight()));

            if (threadRow)
                paintChild(c, g, x, y, iconY);
            else
                paintTopLevel(c, g, x, y, iconY);

            g.setColor(oldColor);
        }

        private void paintChild(Component c, Graphics g, int x, int y, int iconY)
        {
            // Continues the outer group line through this row; it is skipped for rows in the last
            // group (firstChild), so the outer line ends there.
            if (!firstChild)
                g.drawLine(x + LINE_OFFSET, y, x + LINE_OFFSET, y + getIconHeight());

            int indent = indentWidth();

            // The branch starts at indent + 7, which is 19 px with groups shown, runs 9 px right,
            // and stops at mid-height for the last child of a group.
            drawTreeLine(g, x, y, indent + CONNECTOR_LENGTH, 9, lastChild);
            currentIcon.paintIcon(c, g, indent + ICON_SIZE, iconY);
        }

        private int indentWidth()
        {
            return model.isHidingGroups() ? 0 : INDENT_WIDTH;
        }

        private void paintTopLevel(Component c, Graphics g, int x, int y, int iconY)
        {
            // Group rows draw their line at x + 3; the last group's row, flagged firstChild, cuts
            // the line off at its middle.
            drawTreeLine(g, x, y, LINE_OFFSET, 9, firstChild);
            currentIcon.paintIcon(c, g, INDENT_WIDTH, iconY);
        }

        private void drawTreeLine(Graphics g, int x, int y, int xOffs, int length, boolean firstOrLast)
        {
            int lineX = x + xOffs;
            int iconHeight = getIconHeight();
            int lineY = y + (int) Math.floor(0.5 * iconHeight);

            // A vertical line from the row top either to mid-height (a corner) or through the full
            // row (a tee), then the horizontal branch at mid-height.
            g.drawLine(lineX, y, lineX, firstOrLast ? lineY : y + iconHeight);
            g.drawLine(lineX, lineY, lineX + length, lineY);
        }
    }
}

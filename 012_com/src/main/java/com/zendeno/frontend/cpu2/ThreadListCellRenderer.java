/*
 * Renders thread-group and thread entries for a selector list and its combo box editor, drawing
 * tree connector lines in list rows. getListCellRendererComponent stores the chosen icon and
 * whether the value is a thread in fields. The inner TreeLineIcon reads those fields, plus
 * lastChild and showGroupLine set from outside, when Swing paints it, so each paint reflects the
 * latest render call. The static text and icon helpers are also used on their own to label a
 * thread selection elsewhere.
 */
package com.zendeno.frontend.cpu2;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.frontend.detail.tree.ThreadGroupEntry;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;

public class ThreadListCellRenderer extends DefaultListCellRenderer
{
    private static final Icon GROUP_ICON = FrontendUtil.loadImage("selector_group_16.png");
    private static final Icon THREAD_ICON = FrontendUtil.loadImage("selector_thread_16.png");
    private static final Icon DEAD_THREAD_ICON = FrontendUtil.loadImage("selector_thread_dead_16.png");

    private static final int ICON_SIZE = 16;
    /**
     * 16 - 4 = 12 px: the x of a group's icon and the end of its horizontal connector, which
     * starts at INDENT, so that branch is 9 px long.
     */
    private static final int CHILD_ICON_X = ICON_SIZE - 4;
    private static final int INDENT = 3;
    /**
     * Added to CHILD_ICON_X to put a thread row's vertical connector at 19 px, under its group's
     * icon.
     */
    private static final int LEFT_PADDING = 7;

    /**
     * The public form always includes the group in brackets after the thread name.
     */
    public static String getDisplayText(Object value)
    {
        return buildDisplayText(value, true);
    }

    private static String buildDisplayText(Object value, boolean showGroup)
    {
        // Tested before the instanceof check so the NONE entry gets the fixed label rather than a
        // group name.
        if (value == ThreadGroupEntry.NONE)
            return "All thread groups";
        if (value instanceof ThreadGroupEntry)
            return ((ThreadGroupEntry) value).getGroupName();
        if (value instanceof ThreadRecord)
        {
            ThreadRecord threadRecord = (ThreadRecord) value;
            if (showGroup)
                return threadRecord.getThreadName() + " [" + threadRecord.getGroupName() + "]";
            return threadRecord.getThreadName();
        }

        // Any other value, including null, yields a single space rather than empty text.
        return " ";
    }

    /**
     * Groups get the group icon; threads whose end time is above zero get the dead-thread icon,
     * others the live one; anything else, null included, gets no icon.
     */
    public static Icon getIconFor(Object value)
    {
        if (value instanceof ThreadGroupEntry)
            return GROUP_ICON;
        if (value instanceof ThreadRecord)
        {
            ThreadRecord threadRecord = (ThreadRecord) value;
            if (threadRecord.getThreadEndTime() > 0)
                return DEAD_THREAD_ICON;
            return THREAD_ICON;
        }
        return null;
    }

    /**
     * Set on each render call and read by TreeLineIcon while painting.
     */
    private Icon icon;
    private TreeLineIcon indentIcon;
    /**
     * These two come only from the setters and are not reset per row, so the caller sets them
     * before each render.
     */
    private boolean lastChild = false;
    private boolean showGroupLine = false;
    private boolean isThreadNode = false;

    public ThreadListCellRenderer()
    {
        indentIcon = new TreeLineIcon();
    }

    public void setLastChild(boolean lastChild)
    {
        this.lastChild = lastChild;
    }

    public void setShowGroupLine(boolean showGroupLine)
    {
        this.showGroupLine = showGroupLine;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
        // With a null list the superclass setup (colours, font, selection) is skipped and only
        // icon and text change.
        if (list != null)
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

        // Anything not a group, including null, is painted as an indented thread row.
        isThreadNode = !(value instanceof ThreadGroupEntry) ;

        // Index -1 is the combo box editor, which shows the group next to the thread name; list
        // rows show the name only.
        String text = buildDisplayText(value, index == -1);
        icon = getIconFor(value);
        // list rows get the tree lines, the combo box editor (index -1) only the plain icon
        if (index != -1 && icon != null)
            setIcon(indentIcon);
        else
            setIcon(icon);
        setText(text);

        return this;
    }

    /**
     * Draws connector lines and then the real icon of the outer renderer; its width and drawing
     * depend on the renderer's current fields.
     */
    private class TreeLineIcon implements Icon
    {
        final ThreadListCellRenderer parent = ThreadListCellRenderer.this;

        public int getIconWidth()
        {
            // thread entries are indented by one more icon below their group
            return CHILD_ICON_X + ICON_SIZE + (parent.isThreadNode ? ICON_SIZE : 0);
        }

        public int getIconHeight()
        {
            // As tall as the renderer itself, so vertical lines span the whole row.
            return parent.getHeight();
        }

        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            Color oldColor = g.getColor();
            g.setColor(Color.DARK_GRAY);
            // Centres the real icon vertically: a 20 px row and a 16 px icon give floor(0.5 * 4) =
            // 2.
            int iconY = (int) Math.floor(0.5 * (getIconHeight() - parent.icon.getIconHeight()));
            if (parent.isThreadNode)
                paintIndented(c, g, x, y, iconY);
            else
                paintFlat(c, g, x, y, iconY);
            g.setColor(oldColor);
        }

        private void paintIndented(Component c, Graphics g, int x, int y, int iconY)
        {
            // For a thread that is not its group's last child, the group's vertical line at x + 3
            // continues through the row.
            if (!parent.lastChild)
            {
                g.drawLine(
                        x + INDENT, y,
                        x + INDENT, y + getIconHeight() - 1
                );
            }

            // Thread branch: vertical at x + 19 and a 9 px horizontal to x + 28; with
            // showGroupLine the vertical stops at the centre.
            drawTreeLine(g,
                    x, y,
                    LEFT_PADDING + CHILD_ICON_X, CHILD_ICON_X - INDENT,
                    parent.showGroupLine
            );

            // Thread icon at 28 px, right of its branch; getIconWidth reserves 12 + 16 + 16 = 44
            // px for this row.
            parent.icon.paintIcon(c, g, CHILD_ICON_X + ICON_SIZE, iconY);
        }

        private void paintFlat(Component c, Graphics g, int x, int y, int iconY)
        {
            // Group branch: vertical at x + 3, horizontal to x + 12, stopping at the centre for
            // the last group.
            drawTreeLine(g,
                    x, y,
                    INDENT, CHILD_ICON_X - INDENT,
                    parent.lastChild
            );

            parent.icon.paintIcon(c, g, CHILD_ICON_X, iconY);
        }

        // vertical line down to the middle (last child) or through the row, then the horizontal branch
        private void drawTreeLine(Graphics g, int x, int y, int startY, int length, boolean lastChild)
        {
            // The vertical line sits at x plus the given offset: x + 3 for groups, x + 19 for
            // threads.
            int startX = x + startY;
            int iconHeight = getIconHeight();
            // For a 20 px row the centre is y + 10 and a full-height line ends at y + 19.
            int centerY = y + (int) Math.floor(0.5 * iconHeight);
            int endY = lastChild
                    ? centerY
                    : y + iconHeight - 1;
            g.drawLine(startX, y, startX, endY);
            g.drawLine(startX, centerY, startX + length, centerY);
        }
    }
}

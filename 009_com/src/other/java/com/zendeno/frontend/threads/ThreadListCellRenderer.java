/*
 * Renders the entries of a ThreadListModel as styled text with an icon: the all-threads entry,
 * group rows and thread rows. The static helpers build the row text (name, optional id in
 * parentheses, optional group in brackets) and pick an icon from the thread's state, and they work
 * without a list. For drop-down rows the chosen icon is wrapped in a tree icon that draws
 * connecting lines. The model sets this shared renderer's first and last flags from getElementAt
 * just before a row is fetched, so the lines depend on that call order.
 */
package com.zendeno.frontend.threads;

import com.welneria.framework.gui.GuiConstants;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.list.ListCellRendererBase;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.data.FeedHost;
import com.zendeno.core.heap.ThreadSnapshot;
import com.zendeno.core.model.ThreadStatus2;
import com.zendeno.core.source.ThreadDisplayOptions;
import com.zendeno.frontend.Resources;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JList;

/**
 * Renderer for {@link ThreadSnapshot} objects, {@link ThreadGroup} objects and
 * the entry for all threads.
 *
 */
public class ThreadListCellRenderer extends ListCellRendererBase {

    public static final Icon GROUP_ICON = Resources.getIcon("selector_group_16.png");
    public static final Icon THREAD_ICON = Resources.getIcon("selector_thread_16.png");
    private static final Icon DEAD_THREAD_ICON = Resources.getIcon("selector_thread_dead_16.png");

    private static final int ICON_SIZE = 16;
    private static final int INDENT = 12;
    private static final int LINE_OFFSET = 3;
    private static final int TREE_OFFSET = 7;

    public static final String ALL_GROUPS_LABEL = com.zendeno.frontend.views.Messages
        .get("all.thread.groups.label");
    private static final Icon MARKED_ICON = Resources.getIcon("thread_marked.png");
    /**
     * Rows are two pixels taller than the framework default, and the tree icon uses the same
     * height so its vertical lines meet between rows.
     */
    private static final int ROW_HEIGHT = GuiConstants.DEFAULT_ROW_HEIGHT + 2;

    public static String text(Object obj, ThreadDisplayOptions displayOptions, boolean escapeHtml) {
        return textFor(obj, true, displayOptions, escapeHtml);
    }

    /**
     * The list renderer passes index == -1 as showGroup, so the bracketed group name appears only
     * in the combo box's own display cell.
     */
    private static String textFor(Object obj, boolean showGroup, ThreadDisplayOptions displayOptions, boolean escapeHtml) {
        String text;
        if (obj == ThreadGroup.ALL_THREADS) {
            text = ALL_GROUPS_LABEL;
        } else if (obj instanceof ThreadGroup) {
            ThreadGroup group = (ThreadGroup) obj;
            String groupName = group.getName();
            text = StyledLabelUtil.escape(groupName, escapeHtml);
        } else if (obj instanceof ThreadSnapshot) {
            ThreadSnapshot thread = (ThreadSnapshot) obj;
            text = threadText(thread, showGroup, displayOptions, escapeHtml);
        } else {
            text = " "; // null-row
        }
        return text;
    }

    public static String threadText(ThreadSnapshot thread, boolean showGroup, ThreadDisplayOptions displayOptions, boolean escapeHtml) {
        StringBuilder builder = new StringBuilder();
        appendThreadText(thread, showGroup, displayOptions, escapeHtml, builder);
        return builder.toString();
    }

    public static void appendThreadText(ThreadSnapshot thread, boolean showGroup, ThreadDisplayOptions displayOptions, boolean escapeHtml, StringBuilder builder) {
        builder.append(StyledLabelUtil.escape(thread.getThreadName(), escapeHtml));

        // Ids are left out for placeholder and virtual threads. With escapeHtml, the "{" opens a
        // styled run that closeStyle ends, so the id and the group suffix are styled apart from
        // the name.
        if (displayOptions != null && displayOptions.showIds() && !thread.isPlaceholder()
            && !thread.isVirtual()) {
            builder.append(" ");
            if (escapeHtml)
                builder.append("{");
            builder.append("(");
            builder.append(thread.getThreadId());
            builder.append(")");
            if (escapeHtml)
                StyledLabelUtil.closeStyle(builder);
        }

        if (showGroup && !thread.isVirtual() && !thread.isPlaceholder()) {
            builder.append(" ");
            if (escapeHtml)
                builder.append("{");
            builder.append("[");
            builder.append(StyledLabelUtil.escape(thread.getGroupName(), escapeHtml));
            builder.append("]");
            if (escapeHtml)
                StyledLabelUtil.closeStyle(builder);
        }
    }

    public static Icon iconFor(Object obj) {
        return iconForState(obj, true);
    }

    /**
     * checkDead decides whether an ended thread (end time above zero) gets the dead icon. Virtual
     * threads reuse the group icon, and any non-thread value, including the all-threads entry and
     * null, also gets the group icon.
     */
    public static Icon iconForState(Object obj, boolean checkDead) {
        Icon icon;
        if (obj instanceof ThreadSnapshot) {
            ThreadSnapshot thread = (ThreadSnapshot) obj;
            if (checkDead && thread.getThreadEndTime() > 0) {
                icon = DEAD_THREAD_ICON;
            } else if (thread.isVirtual()) {
                icon = GROUP_ICON;
            } else {
                icon = THREAD_ICON;
            }
        } else {
            icon = GROUP_ICON;
        }
        return icon;
    }

    private ThreadTreeIcon treeIcon;
    private Icon currentIcon;

    /**
     * These flags describe only the row being rendered and are overwritten for every row.
     */
    private boolean first = false;
    private boolean last = false;
    private boolean indented = false;

    private ThreadListModel threadModel;

    private ThreadStatusIcon statusIcon;

    public ThreadListCellRenderer(ThreadListModel threadModel) {
        this.threadModel = threadModel;
        treeIcon = new ThreadTreeIcon();
        statusIcon = new ThreadStatusIcon(null, Color.BLACK);
        putClientProperty("preventPureStroke", Boolean.valueOf(true));
    }

    public void setFirst(boolean b) {
        first = b;
    }

    public void setLast(boolean b) {
        last = b;
    }

    public Component getListCellRendererComponent(JList list, Object value, int index,
                                                  boolean isSelected, boolean cellHasFocus) {

        if (list != null) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        }

        // Anything that is not a group or a virtual thread counts as indented, including the
        // all-threads entry, although index 0 never uses the tree icon.
        indented = !(value instanceof ThreadGroup)
            && !(value instanceof ThreadSnapshot && ((ThreadSnapshot) value).isVirtual());
        FeedHost context = threadModel.getContext();
        String text = textFor(value, index == -1, context != null ? context.getDisplayOptions() : null, true);
        // The model's marked thread is matched by identity. Otherwise a recorded status takes
        // precedence over the plain state icon, and dead threads are flagged only when the model
        // is grouped.
        if (value instanceof ThreadSnapshot
            && threadModel.getSelectedThread() == value) {
            currentIcon = MARKED_ICON;
        } else {
            ThreadStatus2 status = null;
            if (value instanceof ThreadSnapshot) {
                status = threadModel.getStatus((ThreadSnapshot) value);
            }
            if (status != null) {
                statusIcon.setStatus(status);
                currentIcon = statusIcon;
            } else {
                currentIcon = iconForState(value, threadModel.isGrouped());
            }
        }

        // Index 0 (the all-threads row) and -1 (the combo's display cell) show the bare icon.
        // Every drop-down row below gets the tree icon, which paints currentIcon itself.
        if (index <= 0) {
            setIcon(currentIcon);
        } else {
            setIcon(treeIcon);
        }
        StyledLabelBuilder.setStyledText(this, text);

        return this;
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension preferredSize = super.getPreferredSize();
        preferredSize.height = ROW_HEIGHT;
        return preferredSize;
    }

    private class ThreadTreeIcon implements Icon {

        /**
         * Leaves room for the group indent (zero when groups are hidden), the branch column and,
         * for indented rows, the icon after it, e.g. groups shown and indented gives 12 + 16 + 16
         * = 44 pixels.
         */
        public int getIconWidth() {
            return indentWidth() + ICON_SIZE
                + (indented ? ICON_SIZE : 0);
        }

        public int getIconHeight() {
            return ROW_HEIGHT;
        }

        public void paintIcon(Component c, Graphics g, int x, int y) {
            Color saveColor = g.getColor();
            g.setColor(Color.DARK_GRAY);
            // Centers the inner icon vertically, e.g. a 16-pixel icon starts floor((rowHeight -
            // 16) / 2) pixels down.
            int topOffset = (int) Math.floor(0.5 * (getIconHeight() - currentIcon.getIconHeight()));
            if (indented) {
                paintExpanded(c, g, x, y, topOffset);
            } else {
                paintLeaf(c, g, x, y, topOffset);
            }
            g.setColor(saveColor);
        }

        private void paintExpanded(Component c, Graphics g, int x, int y, int topOffset) {
            // The outer vertical line is omitted when first is set. When last is set, the branch
            // line stops at mid-row so the tree closes there.
            if (!first) {
                g.drawLine(x + LINE_OFFSET, y, x + LINE_OFFSET, y + getIconHeight());
            }
            int indentWidth = indentWidth();
            drawBranch(g, x, y, indentWidth + TREE_OFFSET, ICON_SIZE - 7, last);
            // The inner icon starts at indentWidth + 16, e.g. 28 pixels with groups shown, just
            // after the branch column.
            currentIcon.paintIcon(c, g, indentWidth + ICON_SIZE, topOffset);
        }

        private int indentWidth() {
            return threadModel.isHideGroups() ? 0 : INDENT;
        }

        private void paintLeaf(Component c, Graphics g, int x, int y, int topOffset) {
            drawBranch(g, x, y, LINE_OFFSET, ICON_SIZE - 7, first);
            currentIcon.paintIcon(c, g, INDENT, topOffset);
        }

        private void drawBranch(Graphics g, int x, int y, int offset, int lineLength,
                                boolean singleBranch) {
            int lineX = x + offset;
            int centerY = y + (int) Math.floor(0.5 * getIconHeight());
            // The vertical line runs to the row bottom to join the next row, or stops at the
            // center when singleBranch is set. The horizontal stub then runs lineLength pixels (16
            // - 7 = 9) to the right.
            g.drawLine(lineX, y, lineX, singleBranch ? centerY : y + getIconHeight());
            g.drawLine(lineX, centerY, lineX + lineLength, centerY);
        }
    }

}

/*
 * Renders rows of the thread selector, which are the all-groups marker, group nodes and
 * ThreadInfo2 threads, each as a label and an icon. The static getLabel and getIcon give the full
 * label and icon for any row value. For list rows the renderer shows a shared TreeLinesIcon. That
 * icon reads this renderer's last, continued, threadRow and icon fields to draw tree lines around
 * the real icon, so those fields must hold the row being painted.
 */
package com.zendeno.frontend.threads.selector;

import com.welneria.framework.gui.quicksearch.SearchListCellRenderer;
import com.zendeno.core.model.ThreadInfo2;
import com.zendeno.frontend.FrontendUtil;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JList;

public class ThreadCellRenderer extends SearchListCellRenderer {

    public static final Icon GROUP_ICON =  FrontendUtil.loadImage("selector_group_16.png");
    public static final Icon THREAD_ICON =  FrontendUtil.loadImage("selector_thread_16.png");
    private static final Icon DEAD_THREAD_ICON =  FrontendUtil.loadImage("selector_thread_dead_16.png");

    private static final int ICON_SIZE = 16;
    private static final int ICON_INDENT = ICON_SIZE - 4;
    private static final int LINE_X = ICON_INDENT - 9;
    private static final int PAD = 7;
    public static final String ALL_GROUPS_LABEL = "All thread groups";

    private TreeLinesIcon treeIcon;

    public static String getLabel(Object o) {
        return buildLabel(o, true);
    }

    /**
     * When includeGroup is set, the group name is appended in brackets to a thread name, so thread
     * worker in group pool gives "worker [pool]". Any other value, including null, becomes a
     * single space.
     */
    private static String buildLabel(Object o, boolean includeGroup) {
        String text;
        if (o == ThreadGroupNode.ALL_GROUPS) {
            text = ALL_GROUPS_LABEL;
        } else if (o instanceof ThreadGroupNode) {
            ThreadGroupNode group = (ThreadGroupNode) o;
            text = group.getName();
        } else if (o instanceof ThreadInfo2) {
            ThreadInfo2 ti = (ThreadInfo2) o;
            if (includeGroup) {
                text = ti.getThreadName() + " [" + ti.getGroupName() + "]";
            } else {
                text = ti.getThreadName();
            }
        } else {
            text = " ";
        }
        return text;
    }

    public static Icon getIcon(Object o) {
        return chooseIcon(o, true);
    }

    /**
     * With showDead set, a thread whose end time is above zero gets the dead icon. Values that are
     * neither groups nor threads, including null, get no icon.
     */
    public static Icon chooseIcon(Object o, boolean showDead) {
        if (o instanceof ThreadGroupNode) {
            return GROUP_ICON;
        } else if (o instanceof ThreadInfo2) {
            if (showDead && ((ThreadInfo2) o).getThreadEndTime() > 0) {
                return DEAD_THREAD_ICON;
            } else {
                return THREAD_ICON;
            }
        } else {
            return null;
        }
    }

    /**
     * These per-row fields are written by ThreadSelectorModel.getElementAt and by the method
     * below, and TreeLinesIcon reads them while painting.
     */
    boolean last = false;
    boolean continued = false;
    boolean threadRow = false;
    Icon icon;
    private boolean showIcon = true;

    /**
     * showIcon is passed to chooseIcon as showDead, so it only decides whether ended threads get
     * the dead icon.
     */
    public ThreadCellRenderer(boolean showIcon) {
        this.showIcon = showIcon;
        treeIcon = new TreeLinesIcon(this);
    }

    public void setLast(boolean last) {
        this.last = last;
    }

    public void setContinued(boolean continued) {
        this.continued = continued;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // With a null list the superclass setup is skipped, so colors and font keep their previous
        // values.
        if (list != null) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

        threadRow = !(value instanceof ThreadGroupNode);
        // Swing passes index -1 for the combo box's closed display, where thread labels include
        // their group; list rows leave the group out.
        String text = buildLabel(value, index == -1);
        icon = chooseIcon(value, showIcon);

        // Only list rows that have a real icon get the tree-lines icon, which paints that icon
        // inside itself; this keeps owner.icon non-null while TreeLinesIcon paints.
        if (index != -1 && icon != null) {
            setIcon(treeIcon);
        } else {
            setIcon(icon);
        }
        setText(text);

        return this;
    }

}

package com.welneria.framework.gui;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.UIManager;

import com.jidesoft.swing.JideScrollPane;

/**
 * The scroll pane of the views: a scroll pane with an optional column footer, in the style of a
 * table, a list or a flat panel.
 */
public class ScrollPane extends JideScrollPane {

    private boolean tableMode;

    public ScrollPane() {
    }

    public ScrollPane(Component view) {
        super(view);
    }

    public ScrollPane(int verticalPolicy, int horizontalPolicy) {
        super(verticalPolicy, horizontalPolicy);
    }

    public ScrollPane(Component view, int verticalPolicy, int horizontalPolicy) {
        super(view, verticalPolicy, horizontalPolicy);
    }

    /**
     * In table mode the viewport takes the background of the table, also below its last row.
     */
    public void setTableMode(boolean tableMode) {
        this.tableMode = tableMode;
        if (tableMode) {
            getViewport().setBackground(UIManager.getColor("Table.background"));
        }
    }

    public boolean isTableMode() {
        return tableMode;
    }

    /**
     * A table in the pane fills its width unless it is wider than the pane.
     */
    public void setAutoResize(boolean autoResize) {
        Component view = getViewport().getView();
        if (view instanceof JTable) {
            ((JTable)view).setAutoResizeMode(autoResize ? JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS : JTable.AUTO_RESIZE_OFF);
        }
    }

    /**
     * A flat pane has no border and lets its parent's background show through.
     */
    public void setFlat(boolean flat) {
        if (flat) {
            setBorder(BorderFactory.createEmptyBorder());
            setOpaque(false);
            getViewport().setOpaque(false);
        } else {
            applyDefaultStyle();
        }
    }

    public void applyDefaultStyle() {
        setBorder(UIManager.getBorder("ScrollPane.border"));
        setOpaque(true);
        getViewport().setOpaque(true);
    }

    public void applyListStyle() {
        applyDefaultStyle();
        getViewport().setBackground(UIManager.getColor("List.background"));
    }

    public void useEmptyBorder() {
        setBorder(BorderFactory.createEmptyBorder());
    }
}

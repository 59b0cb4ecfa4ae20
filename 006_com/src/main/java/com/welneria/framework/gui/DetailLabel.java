package com.welneria.framework.gui;

import java.awt.Dimension;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.UIManager;

/**
 * A read-only HTML text that looks like a label: it wraps at the width of its container, and its
 * links can be followed through a hyperlink listener.
 */
public class DetailLabel extends JEditorPane {

    private int rows;

    public DetailLabel() {
        this("");
    }

    public DetailLabel(String text) {
        super("text/html", "");
        setEditable(false);
        setOpaque(false);
        setBorder(null);
        putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        setFont(UIManager.getFont("Label.font") != null ? UIManager.getFont("Label.font") : new JLabel().getFont());
        setText(text);
    }

    /**
     * Plain text is shown as HTML, so tags in it apply.
     */
    @Override
    public void setText(String text) {
        super.setText(text == null ? "" : text.startsWith("<html>") ? text : "<html>" + text + "</html>");
    }

    /**
     * Keeps room for the given number of text lines; 0 sizes the label to its text.
     */
    public void setRows(int rows) {
        this.rows = rows;
        revalidate();
    }

    public int getRows() {
        return rows;
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        if (rows > 0) {
            size.height = Math.max(size.height, rows * getFontMetrics(getFont()).getHeight());
        }
        return size;
    }
}

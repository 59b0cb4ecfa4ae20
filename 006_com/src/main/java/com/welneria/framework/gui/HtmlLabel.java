package com.welneria.framework.gui;

import java.awt.Dimension;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.UIManager;

/**
 * A read-only, transparent HTML text that looks like a label, takes the label font and colour and
 * reports clicks on its links to the hyperlink listeners.
 */
public class HtmlLabel extends JEditorPane {

    private int wrapWidth = -1;
    private boolean wordWrap;

    public HtmlLabel() {
        this("");
    }

    public HtmlLabel(String text) {
        super("text/html", text);
        setEditable(false);
        setOpaque(false);
        setBorder(null);
        putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        setFont(UIManager.getFont("Label.font"));
        setForeground(new JLabel().getForeground());
    }

    /**
     * The width in pixels at which lines are wrapped while word wrap is on; -1 for none.
     */
    public void setWrapWidth(int wrapWidth) {
        this.wrapWidth = wrapWidth;
        revalidate();
    }

    public void setWordWrap(boolean wordWrap) {
        this.wordWrap = wordWrap;
        revalidate();
    }

    @Override
    public Dimension getPreferredSize() {
        if (wordWrap && wrapWidth > 0) {
            // Lay the text out at the wrap width first, so the height covers the wrapped lines.
            setSize(wrapWidth, Short.MAX_VALUE);
            Dimension size = super.getPreferredSize();
            return new Dimension(Math.min(size.width, wrapWidth), size.height);
        }
        return super.getPreferredSize();
    }
}

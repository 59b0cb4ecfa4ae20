package com.app.ui;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.JEditorPane;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicEditorPaneUI;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

/**
 * Swing text component for displaying HTML.  When configured properly, component size fits text,
 * text wraps, and events such as link clicks are ignored.
 */
public class HtmlTextPane extends JEditorPane {
    private static final Insets NO_MARGIN = new Insets(0, 0, 0, 0);

    private Border border;
    private int maxWidth;

    public HtmlTextPane() {
        // -1 means no width limit in getPreferredSize.
        this(-1); // unbounded
    }

    public HtmlTextPane(String html) {
        this(-1); // unbounded
        setText(html);
    }

    public HtmlTextPane(int maxWidth) {
        this.maxWidth = maxWidth;
        setEditable(false);
        setRequestFocusEnabled(false);
        setFocusable(false);
        setMargin(NO_MARGIN);
        updateUI();
    }

    public Dimension getMinimumSize() {
        // allow pane to shrink to allowed width
        Dimension dim = super.getMinimumSize();
        // A minimum width of 0 lets layouts shrink the pane so the text wraps.
        dim.width = 0;
        return dim;
    }

    public Dimension getPreferredSize() {
        Dimension dim = super.getPreferredSize();
        if (maxWidth > -1) {
            dim.width = Math.min(dim.width, maxWidth);
        }
        return dim;
    }

    // overridden to swallow all events, so links cannot be activated
    public final void processEvent(AWTEvent e) {
        // do nothing
    }

    public void setBorder(Border border) {
        // retain requested border and restore after L&F changes
        this.border = border;
        // The field keeps the border requested by the caller; updateUI puts it back after the UI
        // delegate is replaced.
        super.setBorder(border);
    }

    public void updateUI() {
        // updateUI is called by the superclass constructor before maxWidth and border are set, and
        // again on look-and-feel changes.
        setUI(new BasicEditorPaneUI());
        invalidate();
        setBorder(border);

        setOpaque(false);

        // set font to that used by text fields
        Font textFont = UIManager.getFont("TextField.font");

        // The kit is created only once; on later calls the rules are added to the same style
        // sheet.
        if (!(getEditorKit() instanceof HTMLEditorKit)) {
            setEditorKit(new HTMLEditorKit());
        }

        StyleSheet css = ((HTMLEditorKit) getEditorKit()).getStyleSheet();
        // Matches the size and family of the text field font so the HTML looks like other inputs.
        css.addRule("body {font-size : " + textFont.getSize() + "pt; }");
        css.addRule("body {font-family :" + textFont.getFontName() + "; }");
    }
}

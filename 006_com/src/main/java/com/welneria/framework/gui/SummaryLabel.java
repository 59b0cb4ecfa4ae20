package com.welneria.framework.gui;

import javax.swing.JLabel;

/**
 * A one-line summary of settings next to the button that edits them. The summary may hold HTML
 * markup such as bold arguments; it is shown as HTML.
 */
public class SummaryLabel extends JLabel {

    public void setSummary(String summary) {
        if (summary == null || summary.regionMatches(true, 0, "<html>", 0, 6)) {
            setText(summary);
        } else {
            setText("<html>" + summary + "</html>");
        }
    }
}

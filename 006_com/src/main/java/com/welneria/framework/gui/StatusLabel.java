package com.welneria.framework.gui;

import javax.swing.JLabel;

/**
 * One line of status below a list or tree, such as the number of selected entries. The text may
 * hold HTML fragments like those of HtmlUtil.formatWarning; it is shown as HTML.
 */
public class StatusLabel extends JLabel {

    public StatusLabel() {
        // A blank keeps the row height while there is no status yet.
        super(" ");
    }

    @Override
    public void setText(String text) {
        if (text == null || text.isEmpty()) {
            super.setText(" ");
        } else if (text.regionMatches(true, 0, "<html>", 0, 6)) {
            super.setText(text);
        } else {
            super.setText("<html>" + text + "</html>");
        }
    }
}

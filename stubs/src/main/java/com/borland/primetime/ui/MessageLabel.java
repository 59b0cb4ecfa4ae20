// Stand-in for the JBuilder OpenTools API, which only the JBuilder host supplies.
package com.borland.primetime.ui;

import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * A read-only text that wraps at word boundaries within the given width.
 */
public class MessageLabel extends JTextArea {

    public MessageLabel(int rows, int width) {
        super(rows, 0);
        setLineWrap(true);
        setWrapStyleWord(true);
        setEditable(false);
        setOpaque(false);
        setFont(UIManager.getFont("Label.font"));
        setSize(width, Short.MAX_VALUE);
    }
}

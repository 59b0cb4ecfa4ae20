package com.welneria.framework.gui;

import javax.swing.JScrollPane;
import javax.swing.text.JTextComponent;

/**
 * Scroll pane for a read-only text component: the text wraps at the viewport width, so only a
 * vertical scroll bar is shown, and the wheel scrolls by whole lines.
 */
public class TextScrollPane extends JScrollPane
{
    public TextScrollPane(JTextComponent textComponent)
    {
        super(textComponent, VERTICAL_SCROLLBAR_AS_NEEDED, HORIZONTAL_SCROLLBAR_NEVER);
        getVerticalScrollBar().setUnitIncrement(textComponent.getFontMetrics(textComponent.getFont()).getHeight());
    }
}

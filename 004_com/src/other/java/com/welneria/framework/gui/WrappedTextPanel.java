/*
 * Read-only text area wrapped at word boundaries inside a StyledScrollPane whose horizontal bar is
 * disabled, since wrapping leaves nothing to scroll sideways. setText replaces the text and then
 * calls scrollRectToVisible with GuiUtils.EMPTY_RECTANGLE.
 */
package com.welneria.framework.gui;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

/**
 * A JPanel which displays read-only, word-wrapped text in a scroll pane.
 */
public class WrappedTextPanel extends JPanel {

    private JTextArea textArea = new JTextArea();

    /**
     * Starts with empty text.
     */
    public WrappedTextPanel() {
        this("");
    }

    public WrappedTextPanel(String text) {
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);

        StyledScrollPane scrollPane = new StyledScrollPane(textArea);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        setLayout(new BorderLayout());
        add(scrollPane, BorderLayout.CENTER);
        setText(text);
    }

    public void setText(String text)
    {
        textArea.setText(text);
        textArea.scrollRectToVisible(GuiUtils.EMPTY_RECTANGLE);
    }
}

package com.welneria.framework.gui.modal;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;

/**
 * A simple JPanel decorator that provides a border and keeps focus traversal
 * within itself.
 *
 * Key events it receives are forwarded to the content of the modal dialog.
 */
class ContentPanel extends JPanel
{
    private JComponent content;

    /**
     * Wraps the given content
     */
    ContentPanel(JComponent content)
    {
        this.content = content;

        // Keep focus traversal inside this panel
        setFocusCycleRoot(true);

        // Provide a border with the width and color of an active internal
        // frame
        setLayout(new BorderLayout());
        add(content, BorderLayout.CENTER);
        // Color and width are read from the look and feel once, when the panel is built.
        setBorder(new LineBorder(UIManager.getColor("InternalFrame.activeTitleBackground"),
            UIManager.getInt("InternalFrame.borderWidth")));
    }

    /**
     * Handles key events
     *
     * @param e The KeyEvent to dispatch
     */
    @Override
    protected void processKeyEvent(KeyEvent e)
    {
        // Every key event is handed to the wrapped content and none reaches this panel's own key
        // listeners.
        content.dispatchEvent(e);
    }

    /**
     * Overriden so that this panel has no focus cycle root above it
     *
     * @return Always return null since this panel is always the focus cycle
     * root
     */
    @Override
    public Container getFocusCycleRootAncestor()
    {
        // With no ancestor cycle root, Tab and Shift-Tab stay inside this panel instead of moving
        // to the window behind.
        return null;
    }
}

package com.app.ui.cells;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * Passes the keys of a component to its search controller: typed characters extend the query,
 * backspace shortens it, up and down step to the previous and next match, escape ends the search.
 */
public class SearchKeyListener implements KeyListener
{
    /** Alt, Ctrl and Meta combinations are left to the component's key bindings. */
    private static final int MODIFIER_MASK = InputEvent.ALT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK | InputEvent.META_DOWN_MASK;

    private SearchController controller;

    public SearchKeyListener(SearchController controller)
    {
        this.controller = controller;
    }

    public void keyTyped(KeyEvent event)
    {
        if ((event.getModifiersEx() & MODIFIER_MASK) != 0 || Character.isISOControl(event.getKeyChar()))
        {
            return;
        }
        controller.handleTyped(event);
    }

    public void keyPressed(KeyEvent event)
    {
        switch (event.getKeyCode())
        {
            case KeyEvent.VK_BACK_SPACE:
                controller.handleBackspace(event);
                break;
            case KeyEvent.VK_DOWN:
                controller.handleNextKey(event);
                break;
            case KeyEvent.VK_UP:
                controller.handlePreviousKey(event);
                break;
            case KeyEvent.VK_ESCAPE:
                controller.handleEscape(event);
                break;
            default:
                break;
        }
    }

    public void keyReleased(KeyEvent event)
    {
    }
}

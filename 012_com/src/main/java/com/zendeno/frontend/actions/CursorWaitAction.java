/*
 * Subclasses start disabled. Firing sets a wait cursor on the frontend, starts a new thread that
 * passes this action to frontend.animateToElement, and restores the default cursor after that call
 * returns. The frontend must be set before the action fires.
 */
package com.zendeno.frontend.actions;

import java.awt.Cursor;
import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

/**
 * An Action that shows a wait cursor while the frontend handles it on a
 * background thread.
 */
public abstract class CursorWaitAction extends FrontendAction {
    public CursorWaitAction(ZoomablePanel frontend) {
        super(frontend);

        setEnabled(false);
    }

    public CursorWaitAction() {
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        frontend.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        new Thread() {
            public void run() {
                frontend.animateToElement(CursorWaitAction.this);

                // The cursor reset goes through invokeLater because Swing components should be
                // changed only on the event dispatch thread.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        frontend.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    }
                });
            }
        }.start();
    }
}

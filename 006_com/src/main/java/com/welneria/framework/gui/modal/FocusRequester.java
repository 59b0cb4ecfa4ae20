/*
 * Deferred task that moves keyboard focus to the glass pane's content panel after pending events
 * finish.
 */
package com.welneria.framework.gui.modal;

class FocusRequester implements Runnable
{
    final GlassPane glassPane;

    FocusRequester(GlassPane glassPane)
    {
        this.glassPane = glassPane;
    }

    @Override
    public void run()
    {
        glassPane.content.requestFocusInWindow();
    }
}

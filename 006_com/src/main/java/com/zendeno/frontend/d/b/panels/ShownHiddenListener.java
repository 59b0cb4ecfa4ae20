package com.zendeno.frontend.d.b.panels;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Activates the progress display of a {@link MessagePanel} when it is shown and deactivates it when it is hidden.
 */
class ShownHiddenListener extends ComponentAdapter
{
    final MessagePanel panel;

    ShownHiddenListener(MessagePanel panel)
    {
        this.panel = panel;
    }

    @Override
    public void componentShown(ComponentEvent e)
    {
        // The display runs only while the panel is visible, so it does no work while the panel is
        // hidden.
        panel.messageView.getProgress().setProgressValue(-1);
    }

    @Override
    public void componentHidden(ComponentEvent e)
    {
        panel.messageView.getProgress().setProgressValue(0);
    }
}

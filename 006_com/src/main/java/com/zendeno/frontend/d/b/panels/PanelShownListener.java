/*
 * Forwards componentShown to BasePanel.onShown, but only while the panel is actually showing, that
 * is, visible within a displayed container hierarchy.
 */
package com.zendeno.frontend.d.b.panels;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Calls {@link BasePanel#onShown()} when the panel is shown.
 */
class PanelShownListener extends ComponentAdapter
{
    final BasePanel panel;

    PanelShownListener(BasePanel panel)
    {
        this.panel = panel;
    }

    @Override
    public void componentShown(ComponentEvent e)
    {
        if (panel.isShowing())
            panel.onShown();
    }

}

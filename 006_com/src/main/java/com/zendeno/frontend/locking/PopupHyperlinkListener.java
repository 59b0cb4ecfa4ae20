/*
 * Forwards every hyperlink event on the popup's title to DetailProvider.onHyperlink, which
 * DetailProviderImpl overrides.
 */
package com.zendeno.frontend.locking;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

class PopupHyperlinkListener implements HyperlinkListener
{
    final DetailProvider popup;

    PopupHyperlinkListener(DetailProvider popup)
    {
        this.popup = popup;
    }

    public void hyperlinkUpdate(HyperlinkEvent event)
    {
        popup.onHyperlink(event);
    }
}

/*
 * Listens for hyperlink events and passes the link's description to openJavadoc on the owner's
 * getEditor2() editor.
 */
package com.welneria.editor;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

class HyperlinkHandler implements HyperlinkListener
{
    final AbstractScriptDialog owner;

    HyperlinkHandler(AbstractScriptDialog owner)
    {
        this.owner = owner;
    }

    @Override
    public void hyperlinkUpdate(HyperlinkEvent e)
    {
        // Only ACTIVATED events are acted on, so entering or leaving a link opens nothing.
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
            owner.getEditor2().openJavadoc(e.getDescription());
    }
}

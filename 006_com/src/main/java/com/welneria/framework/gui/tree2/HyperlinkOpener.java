/*
 * Opens links clicked in the HTML description area through install4j's Util.showUrl.
 */
package com.welneria.framework.gui.tree2;

import com.install4j.api.Util;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

class HyperlinkOpener implements HyperlinkListener {
    final TreeBrowserPanel owner;
    
    HyperlinkOpener(TreeBrowserPanel owner) {
        this.owner = owner;
    }
    
    @Override
    public void hyperlinkUpdate(HyperlinkEvent e) {

        // Only ACTIVATED events open a URL; hover enter and exit events are ignored.
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
            Util.showUrl(e.getURL());
    }
}

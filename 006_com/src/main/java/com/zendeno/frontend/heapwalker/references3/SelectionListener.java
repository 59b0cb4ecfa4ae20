/*
 * Handles link clicks in the reference tree, where each link must be an AddMoreAction. A null node
 * loads the next block of top-level objects, and any other node loads its own next block of
 * references.
 */
package com.zendeno.frontend.heapwalker.references3;

import com.welneria.framework.gui.hyperlink.HyperlinkEvent2;
import com.welneria.framework.gui.hyperlink.HyperlinkListener2;

class SelectionListener implements HyperlinkListener2
{
    final ReferenceTreePanel panel;

    SelectionListener(ReferenceTreePanel panel)
    {
        this.panel = panel;
    }

    @Override
    public void onHyperlinkEvent(HyperlinkEvent2 evt)
    {
        ReferenceBase n = ((AddMoreAction)evt.getHyperlink()).getNode();
        if (n == null)
        {
            panel.reload2();
        }
        else
        {
            panel.refreshChildren(n);
        }
    }
}

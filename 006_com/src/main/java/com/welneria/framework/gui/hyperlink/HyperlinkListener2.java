/*
 * Callback that receives a HyperlinkEvent2 when a hyperlink is clicked.
 */
package com.welneria.framework.gui.hyperlink;

public interface HyperlinkListener2 {

    public void onHyperlinkEvent(HyperlinkEvent2 e);

}

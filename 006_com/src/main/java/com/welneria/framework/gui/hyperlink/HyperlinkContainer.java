/*
 * Exposes a node's Hyperlink list and a hook for refreshing after activation changes.
 */
package com.welneria.framework.gui.hyperlink;

import java.util.List;

public interface HyperlinkContainer {

    public List getHyperlinks ();

    public void resetState ();

}

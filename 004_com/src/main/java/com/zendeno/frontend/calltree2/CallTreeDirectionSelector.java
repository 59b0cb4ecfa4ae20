/*
 * Item selector over CallTreeDirection values that supplies message-bundle descriptions for the
 * backward and forward choices and names the item class for ItemSelector.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.selection.ItemSelector;
import com.zendeno.frontend.FrontendMessages;

public class CallTreeDirectionSelector extends ItemSelector<CallTreeDirection> {
    @Override
    public String getBackwardDescription() {
        return FrontendMessages.getMessage("call.tree.backward.description");
    }

    @Override
    public String getForwardDescription() {
        return FrontendMessages.getMessage("call.tree.forward.description");
    }

    @Override
    protected Class<CallTreeDirection> getItemClass() {
        return CallTreeDirection.class;
    }
}

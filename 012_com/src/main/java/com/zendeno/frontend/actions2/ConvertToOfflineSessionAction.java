/*
 * Sets the menu name and tooltip of an IntegrationAction, and overrides the getMode() hook to
 * return the fixed value 104.
 */
package com.zendeno.frontend.actions2;

import com.zendeno.frontend.GraphModel;

public class ConvertToOfflineSessionAction extends IntegrationAction {

    public ConvertToOfflineSessionAction(GraphModel frame) {
        super(frame);

        putValue(NAME, "Convert Local Session to Offline");
        putValue(SHORT_DESCRIPTION, "Convert an existing local session to an offline session");
    }

    protected int getMode() {
        return 104;
    }
}

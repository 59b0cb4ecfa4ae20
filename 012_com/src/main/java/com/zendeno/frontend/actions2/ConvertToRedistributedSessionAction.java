/*
 * Sets the menu name and tooltip of an IntegrationAction, and overrides the getMode() hook to
 * return the fixed value 105 in place of the superclass value.
 */
package com.zendeno.frontend.actions2;

import com.zendeno.frontend.GraphModel;

public class ConvertToRedistributedSessionAction extends IntegrationAction {

    public ConvertToRedistributedSessionAction(GraphModel frame) {
        super(frame);

        putValue(NAME, "Convert Local Session to Redistributed Session");
        putValue(SHORT_DESCRIPTION, "Convert an existing local session to a session that can be redistributed");
    }

    protected int getMode() {
        return 105;
    }
}

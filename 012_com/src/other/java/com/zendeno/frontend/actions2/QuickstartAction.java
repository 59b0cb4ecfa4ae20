/*
 * Menu action with a spacer icon whose click calls showHelpDialog on the model it was built with.
 */
package com.zendeno.frontend.actions2;

import com.app.ui.LayoutConstants;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.GraphModel;

import java.awt.event.ActionEvent;

public class QuickstartAction extends LayoutConstants {

    private GraphModel frame;

    public QuickstartAction(GraphModel frame) {
        this.frame = frame;
        putValue(NAME, "Show Quickstart Dialog");
        putValue(SMALL_ICON, FrontendApplication.spacerIcon16);
        putValue(SHORT_DESCRIPTION, "Show the quickstart dialog");
    }

    public void actionPerformed(ActionEvent actionEvent) {
        frame.showHelpDialog();
    }
}

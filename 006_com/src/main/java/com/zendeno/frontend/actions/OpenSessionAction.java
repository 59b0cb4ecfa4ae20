/*
 * Menu action labelled "Open Session" that calls the frame's showHeapDumpDialog. It uses the
 * spacer icon and, unlike several toolbar actions, starts enabled.
 */
package com.zendeno.frontend.actions;

import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class OpenSessionAction extends AbstractAction {
    private FrontendFrame frontend;

    public OpenSessionAction(FrontendFrame frontend) {
        this.frontend = frontend;
        putValue("Name", "Open Session");
        putValue("SmallIcon", FrontendUtil.spacerIcon);
        putValue("ShortDescription", "Open a profiling session");
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        this.frontend.showHeapDumpDialog();
    }
}

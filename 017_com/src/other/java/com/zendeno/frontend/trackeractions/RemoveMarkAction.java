/*
 * Action that calls updateMarks(true) on the mark controller, the counterpart of
 * MarkCurrentValuesAction, which passes false. It uses the default icon and a two-part toolbar
 * caption, and starts disabled.
 */
package com.zendeno.frontend.trackeractions;

import com.commons.base.swing.BasicAction;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.views.memory.MarkController;

import java.awt.event.ActionEvent;

public class RemoveMarkAction extends BasicAction {
    private MarkController markController;

    public RemoveMarkAction(MarkController markController) {
        this.markController = markController;
        
        putValue("Name", "Remove Mark");
        putValue("ShortDescription", "Remove mark");        
        putValue("SmallIcon", FrontendApplication.DEFAULT_ICON);
        putValue("toolbarText", new String[] {"Remove", "Mark"});
        setEnabled(false);
    }

    public void actionPerformed(ActionEvent e) {
        markController.updateMarks(true);
    }
}

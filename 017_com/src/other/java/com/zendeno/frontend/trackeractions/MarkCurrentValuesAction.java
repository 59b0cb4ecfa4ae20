/*
 * Action that asks the mark controller to store the current values as marks so differences can be
 * shown. It calls updateMarks with false, where RemoveMarkAction passes true. It has small and
 * large icons and a two-part toolbar caption, and starts disabled.
 */
package com.zendeno.frontend.trackeractions;

import com.commons.base.swing.BasicAction;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.views.memory.MarkController;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class MarkCurrentValuesAction extends BasicAction {
    private static final Icon markIcon = FrontendApplication.loadIcon("mark_16.png");
    private static final Icon markLargeIcon = FrontendApplication.loadIcon("mark_24.png");

    private MarkController markController;

    public MarkCurrentValuesAction(MarkController markController) {
        this.markController = markController;

        putValue("Name", "Mark Current Values");
        putValue("ShortDescription", "Mark current values and show differences");        
        putValue("SmallIcon", markIcon);
        putValue("largeIcon", markLargeIcon);
        putValue("toolbarText", new String[] {"Mark", "Current"});
        setEnabled(false);
    }

    public void actionPerformed(ActionEvent e) {
        markController.updateMarks(false);
    }
}

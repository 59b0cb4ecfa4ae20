/*
 * A menu action labelled Open Session. Each trigger just calls the main window's
 * showAnalysisDialog. It keeps no state besides the window reference.
 */
package com.zendeno.frontend.actions;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class OpenSessionAction extends AbstractAction {
    private MainWindow frame;

    public OpenSessionAction(MainWindow frame) {
        this.frame = frame;
        putValue(AbstractAction.NAME, "Open Session");
        putValue(AbstractAction.SMALL_ICON, GuiHelper.emptyIcon);
        putValue(AbstractAction.SHORT_DESCRIPTION, "Open a profiling session");
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        frame.showAnalysisDialog();
    }
}

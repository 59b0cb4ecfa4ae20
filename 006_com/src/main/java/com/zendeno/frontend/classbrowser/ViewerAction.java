/*
 * Menu action for the class viewer that decides what to do by comparing itself with the frame's
 * exitAction and helpAction: the exit action hides the frame, the help action opens the viewer's
 * help topic, and any other instance does nothing.
 */
package com.zendeno.frontend.classbrowser;

import com.zendeno.frontend.FrontendUtil;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

class ViewerAction extends AbstractAction {

    final ClassViewerFrame frame;

    public ViewerAction(ClassViewerFrame frame, String text) {
        super(text);
        this.frame = frame;
    }

    public ViewerAction(ClassViewerFrame frame, String text, Icon icon) {
        super(text, icon);
        this.frame = frame;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (this == frame.exitAction) {
            frame.setShown(false);
        }
        else if (this == frame.helpAction) {
            FrontendUtil.showHelp("zendeno.views.common.classViewer");
        }
    }
}

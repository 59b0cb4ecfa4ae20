/*
 * Opens the source of the class currently selected in the object view, in the session frame's main
 * panel, and carries the shared show-source keyboard shortcut.
 */
package com.zendeno.frontend.referencegraph.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.ui.editor.source.keys.SourceShortcuts;
import com.zendeno.frontend.objectset.panel.ObjectSetPanel;
import com.zendeno.frontend.views.heapwalker.panels.referencegraph.ObjectView;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class ShowSourceAction extends ToolbarAction {
    private ObjectSetPanel context;
    private ObjectView objectView;

    public ShowSourceAction(ObjectSetPanel context, ObjectView objectView) {
        this.context = context;
        this.objectView = objectView;

        putValue(Action.NAME, "Show Source");
        putValue(Action.SMALL_ICON, IconLoader.load("source_16.png"));
        putValue(Action.ACCELERATOR_KEY, SourceShortcuts.SHOW_SOURCE);
        // Starts disabled and stays so until enabled from outside this class.
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ClassData classData = objectView.getSelectedClassData();
        // Does nothing when the object view has no selected class data, even when triggered by the
        // shortcut.
        if (classData != null) {
            // The controller's frame is cast to SessionFrame to reach its session configuration
            // and main panel.
            SessionFrame frame = (SessionFrame) context.getOwner().getController().getFrame();
            FrontendApplication.getInstance().showSource(frame, classData, null, frame.getSessionConf(), frame.getMainPanel());
        }
    }
}

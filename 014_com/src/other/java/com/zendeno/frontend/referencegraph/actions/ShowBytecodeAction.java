/*
 * Opens the bytecode of the class currently selected in the object view, in the session frame's
 * main panel, using that frame's session configuration.
 */
package com.zendeno.frontend.referencegraph.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.objectset.panel.ObjectSetPanel;
import com.zendeno.frontend.views.heapwalker.panels.referencegraph.ObjectView;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class ShowBytecodeAction extends ToolbarAction {
    private ObjectSetPanel context;
    private ObjectView objectView;

    public ShowBytecodeAction(ObjectSetPanel context, ObjectView objectView) {
        this.context = context;
        this.objectView = objectView;

        putValue(Action.NAME, "Show Bytecode");
        putValue(Action.SMALL_ICON, IconLoader.load("bytecode_16.png"));
        // Starts disabled and stays so until enabled from outside this class.
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ClassData classData = objectView.getSelectedClassData();
        // Does nothing when the object view has no selected class data.
        if (classData != null) {
            // The controller's frame is cast to SessionFrame to reach its session configuration
            // and main panel.
            SessionFrame frame = (SessionFrame) context.getOwner().getController().getFrame();
            FrontendApplication.getInstance().showBytecode(frame, classData, null, frame.getSessionConf(), frame.getMainPanel());
        }
    }
}

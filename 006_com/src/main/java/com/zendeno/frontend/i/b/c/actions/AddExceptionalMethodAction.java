/*
 * Toolbar action that resolves the record selected in a MethodStatisticsView to a method and
 * passes it to the frame's addExceptionalMethod together with the view's host window.
 */
package com.zendeno.frontend.i.b.c.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.core.model.MethodInfo2;
import com.zendeno.core.model.ThreadSampleSeries;
import com.zendeno.frontend.FrontendFrame;
import com.welneria.framework.gui.IconLoader;
import com.zendeno.frontend.methodstats.MethodStatisticsView;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class AddExceptionalMethodAction extends ToolbarAction {

    private static final Icon ADD_ICON = IconLoader.addIcon;

    private MethodStatisticsView traceView;

    public AddExceptionalMethodAction(MethodStatisticsView traceView) {
        this.traceView = traceView;
        putValue(NAME, "Add As Exceptional Method");
        putValue(SHORT_DESCRIPTION, "Add the selected method as an exceptional method");
        putValue(SMALL_ICON, ADD_ICON);

        // The action starts disabled, and nothing in this class enables it, so enabling it is left
        // to code outside this class.
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        // With nothing selected the click does nothing.
        ThreadSampleSeries traceEntry = traceView.getSelectedRecord();
        if (traceEntry == null) {
            return;
        }

        FrontendFrame frame = (FrontendFrame) traceView.getSession();
        // The record's getTime value, boxed as a Long, is the key for the session view's
        // findMethod; a null result means no method matched, and the click then does nothing.
        MethodInfo2 methodInfo = frame.getSessionView().findMethod(Long.valueOf(traceEntry.getTime()));
        if (methodInfo != null) {
            frame.addExceptionalMethod(methodInfo, traceView.getHostWindow());
        }
    }
}

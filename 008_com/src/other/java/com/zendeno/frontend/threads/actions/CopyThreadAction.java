/*
 * Swing action whose name and tooltip describe copying the selected thread's stack trace. When
 * triggered it calls copyThread(true) on the ThreadView given at construction. Its name, tooltip,
 * icon and accelerator are set once in the constructor, the last two from ThreadActionIcons.
 */
package com.zendeno.frontend.threads.actions;

import com.zendeno.frontend.views.threads.ThreadActionIcons;
import com.zendeno.frontend.views.threads.ThreadView;
import com.sylanex.ui.widgets.BaseAction;

import java.awt.event.ActionEvent;

public class CopyThreadAction extends BaseAction {
    private ThreadView view;

    public CopyThreadAction(ThreadView view) {
        this.view = view;
        putValue(NAME, "Copy Selected Thread To Clipboard");
        putValue(SHORT_DESCRIPTION, "Copy the stack trace for the selected thread to the clipboard");
        putValue(SMALL_ICON, ThreadActionIcons.copyIcon);
        putValue(ACCELERATOR_KEY, ThreadActionIcons.copyAccelerator);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        view.copyThread(true);
    }

}

/*
 * Toolbar action that opens the class held by an ObjectHolder, replacing an entry in the
 * application. It starts disabled. When run with a class present, it takes the frame from the
 * context's heap walker session and calls openEntryReplacing with that frame and the frame's
 * second session.
 */
package com.zendeno.frontend.selection.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.heapwalker.references.ObjectHolder;
import com.zendeno.frontend.selection.view.AbstractSelectionPanel;

import java.awt.event.ActionEvent;

public class ShowSourceAction extends ToolbarAction
{
    private AbstractSelectionPanel context;
    private ObjectHolder provider;

    public ShowSourceAction(AbstractSelectionPanel context, ObjectHolder provider)
    {
        this.context = context;
        this.provider = provider;
        putValue(NAME, "Show Source");
        putValue(SMALL_ICON, FrontendUtil.loadImage("source_16.png"));
        // Starts disabled and stays so until code outside this class enables it.
        setEnabled(false);
    }

    public void actionPerformed(ActionEvent e)
    {
        HeapClassData classDataInfo = provider.getObject();
        // When the holder is empty, a click does nothing.
        if (classDataInfo != null)
        {
            // The session object is cast to FrontendFrame; any other type throws
            // ClassCastException here.
            FrontendFrame frame = (FrontendFrame)context.getView().getHeapWalker().getSession();
            // Differs from ShowBytecodeAction only in calling openEntryReplacing in place of
            // openEntry.
            FrontendApplication.getInstance().openEntryReplacing(frame,
                                                                 classDataInfo, 
                                                                 null, 
                                                                 frame.getSession2());
        }
    }
}

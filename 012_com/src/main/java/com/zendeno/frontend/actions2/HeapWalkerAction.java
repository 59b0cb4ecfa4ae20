/*
 * Labels a ViewAction with the heap walker name, icons and tooltip, and returns
 * HeapWalkerView.class from getViewType. No actionPerformed is defined here, so firing the action
 * is handled by the ViewAction superclass, which receives the frame.
 */
package com.zendeno.frontend.actions2;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.view.HeapWalkerView;

import javax.swing.Icon;

public class HeapWalkerAction extends ViewAction
{
    private static final Icon smallIcon = FrontendUtil.loadImage("heapwalker_16.png");
    private static final Icon largeIcon = FrontendUtil.loadImage("heapwalker_32.png");

    public Class getViewType()
    {
        return HeapWalkerView.class;
    }


    public HeapWalkerAction(FrontendFrame frame)
    {
        super(frame);

        putValue(NAME, "Heap Walker");
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(SHORT_DESCRIPTION, "Switch to the heap walker view section");
    }
}

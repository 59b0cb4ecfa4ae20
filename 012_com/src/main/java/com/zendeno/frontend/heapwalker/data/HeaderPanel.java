package com.zendeno.frontend.heapwalker.data;

import com.zendeno.frontend.FrontendFrame;

import javax.swing.JPanel;

/**
 * Header panel above the heap walker's allocation tree (heapwalker2.AllocationsView places it at the
 * top and hands it the session frame whenever the view is reset). Its callers only create it and
 * set the frame, so its content is not known from them: it keeps the frame and shows nothing.
 */
public class HeaderPanel extends JPanel
{
    private FrontendFrame frame;

    public void setFrame(FrontendFrame frame)
    {
        this.frame = frame;
    }
}

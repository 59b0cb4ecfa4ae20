/*
 * Toolbar action that switches a session frame to the threads view section. The inherited
 * ViewSwitchAction handles clicks and adds a grayed copy of the large icon when that icon is set.
 */
package com.zendeno.frontend.actions2;

import com.zendeno.frontend.FrontendUtil;

import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.view.ThreadsView;

import javax.swing.Icon;

public class ThreadViewsAction extends ViewSwitchAction {

    private static final Icon threadsSmallIcon = FrontendUtil.loadImage("threads_16.png");

    private static final Icon threadsLargeIcon = FrontendUtil.loadImage("threads_32.png");
    private SessionFrame window2;

    public ThreadViewsAction(SessionFrame sessionFrame) {
        super(sessionFrame);
        putValue(NAME, "Thread Views");
        putValue(SMALL_ICON, threadsSmallIcon);
        putValue("largeIcon", threadsLargeIcon);
        putValue(SHORT_DESCRIPTION, "Switch to the threads view section");
    }

    /**
     * Filled lazily on first call. An unsynchronized race between threads only stores the same
     * Class object again.
     */
    static Class threadsViewClass;

    public Class getViewClass() {
        Class c = threadsViewClass;
        if (c == null) {
            // The component type of an empty ThreadsView array is the ThreadsView class itself.
            c = (new ThreadsView[0]).getClass().getComponentType();
            threadsViewClass = c;
        }
        return c;
    }

}

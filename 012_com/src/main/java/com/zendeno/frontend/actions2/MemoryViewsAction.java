/*
 * Toolbar action that switches a session frame to the memory view section. The inherited
 * ViewSwitchAction handles the click and adds a grayed copy of the large icon when that icon is
 * set.
 */
package com.zendeno.frontend.actions2;

import com.zendeno.frontend.FrontendUtil;

import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.view.MemoryView;

import javax.swing.Icon;

public class MemoryViewsAction extends ViewSwitchAction {

    private static final Icon memorySmallIcon = FrontendUtil.loadImage("memory_16.png");
    private static final Icon memoryLargeIcon = FrontendUtil.loadImage("memory_32.png");

    public MemoryViewsAction(SessionFrame sessionFrame) {
        super(sessionFrame);
        putValue(NAME, "Memory Views");
        putValue(SMALL_ICON, memorySmallIcon);
        putValue("largeIcon", memoryLargeIcon);
        putValue(SHORT_DESCRIPTION, "Switch to the memory profiling view section");
    }

    /**
     * Filled lazily on first call. An unsynchronized race between threads only computes the same
     * Class object again.
     */
    static Class memoryViewClass;

    public Class getViewClass() {
        Class c = memoryViewClass;
        if (c == null) {
            // The component type of an empty MemoryView array is the MemoryView class itself.
            c = (new MemoryView[0]).getClass().getComponentType();
            memoryViewClass = c;
        }
        return c;
    }
}

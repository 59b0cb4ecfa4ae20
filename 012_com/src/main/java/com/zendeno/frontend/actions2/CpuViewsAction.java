/*
 * Toolbar action that switches a session frame to the CPU view section. ViewSwitchAction handles
 * the click and adds a grayed copy of the large icon when it is set.
 */
package com.zendeno.frontend.actions2;

import com.zendeno.frontend.FrontendUtil;

import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.view.CpuView;

import javax.swing.Icon;

public class CpuViewsAction extends ViewSwitchAction {

    private static final Icon cpuSmallIcon = FrontendUtil.loadImage("cpu_16.png");
    private static final Icon cpuLargeIcon = FrontendUtil.loadImage("cpu_32.png");

    public CpuViewsAction(SessionFrame sessionFrame) {
        super(sessionFrame);
        putValue(NAME, "CPU Views");
        putValue(SMALL_ICON, cpuSmallIcon);
        putValue("largeIcon", cpuLargeIcon);
        putValue(SHORT_DESCRIPTION, "Switch to the CPU profiling view section");
    }

    /**
     * Filled lazily on first use. An unsynchronized race between threads only computes the same
     * Class object again.
     */
    static Class cpuViewClass;

    public Class getViewClass() {
        Class c = cpuViewClass;
        if (c == null) {
            // The component type of an empty CpuView array is the CpuView class itself.
            c = (new CpuView[0]).getClass().getComponentType();
            cpuViewClass = c;
        }
        return c;
    }
}

/*
 * Creates an ApplicationWindow and hands it back through result[0], so the caller can have the
 * window built on whichever thread runs the task. The shared application icons are then applied to
 * that window.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.ApplicationWindow;
import com.welneria.framework.gui.SwingUtils;

class DialogCreatorTask implements Runnable
{
    final AppFrame result[];
    final FrontendApplication application;

    DialogCreatorTask(FrontendApplication application, AppFrame result[])
    {
        this.application = application;
        this.result = result;
    }

    @Override
    public void run()
    {
        result[0] = new ApplicationWindow();
        SwingUtils.setIconImagesCompat(FrontendUtil.appImages, result[0]);
    }
}

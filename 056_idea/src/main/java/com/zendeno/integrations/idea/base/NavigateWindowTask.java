/*
 * Navigates to a resolved element and requests focus, then raises the window suggested as parent
 * for the owning read task's project so the IDE window comes to the front.
 */
package com.zendeno.integrations.idea.base;

import com.intellij.openapi.wm.WindowManager;
import com.intellij.pom.Navigatable;

import java.awt.Window;

class NavigateWindowTask implements Runnable
{
    final Navigatable target;
    final NavigateReadTask owner;

    NavigateWindowTask(NavigateReadTask owner, Navigatable target) {
        this.owner = owner;
        this.target = target;
    }

    @Override
    public void run() {
        target.navigate(true);

        Window frame = WindowManager.getInstance().suggestParentWindow(owner.project);
        frame.toFront();
    }
}

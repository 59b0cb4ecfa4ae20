/*
 * Decides what the first frame does at startup. With the flag set, it shows the about view when
 * the quickstart option is on and the window otherwise. Without the flag, it starts a new session
 * as the menu would.
 */
package com.zendeno.frontend;

import com.zendeno.frontend.window.BaseFrame;
import com.zendeno.session.ConfigStore;

class StartupTask implements Runnable {
    final FrontendApplication application;
    final BaseFrame frame;
    final boolean restartAfterCrash;

    StartupTask(FrontendApplication frontendApplication, boolean z, BaseFrame baseFrame) {
        this.application = frontendApplication;
        this.restartAfterCrash = z;
        this.frame = baseFrame;
    }

    @Override
    public void run() {
        if (this.restartAfterCrash) {
            if (ConfigStore.getInstance().getOptionsStore().isShowQuickstart()) {
                this.frame.showAboutAndClose();
            } else {
                this.frame.showWindowAndClose();
            }
        } else {
            this.frame.newSessionFromMenu();
        }
    }
}

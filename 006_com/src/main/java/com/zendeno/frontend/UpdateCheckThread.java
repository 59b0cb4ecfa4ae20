/*
 * Checks for updates on its own named thread, so the network request does not block the caller.
 * When the descriptor offers a possible update entry, it launches the "silentUpdater" second
 * instance with no arguments.
 */
package com.zendeno.frontend;

import com.install4j.api.context.UserCanceledException;
import com.install4j.api.update.ApplicationDisplayMode;
import com.install4j.api.update.UpdateChecker;

import java.io.IOException;

class UpdateCheckThread extends Thread {
    final FrontendApplication application;

    UpdateCheckThread(FrontendApplication frontendApplication, String str) {
        super(str);
        this.application = frontendApplication;
    }

    @Override
    public void run() {
        try {
            if (UpdateChecker.getUpdateDescriptor("https://download.example/zendeno/updates8.xml", ApplicationDisplayMode.GUI).getPossibleUpdateEntry() != null) {
                this.application.launchSecondInstance("silentUpdater", (String[]) null);
            }
        } catch (UserCanceledException e) {
        } catch (IOException e2) {
            // Only I/O failures are reported, on standard error; a user cancel in the catch above
            // ends the check silently.
            System.err.println("Could not check for update");
            e2.printStackTrace();
        }
    }
}

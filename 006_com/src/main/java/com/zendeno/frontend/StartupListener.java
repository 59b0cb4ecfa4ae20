/*
 * Handles startup notifications passed to the running frontend: a "-connect" argument starts an
 * IDE connection, and any other argument may open a file in a new session frame.
 */
package com.zendeno.frontend;

import com.install4j.api.launcher.StartupNotification;
import com.zendeno.frontend.installer.IdeCommunicator;

import java.io.File;

class StartupListener implements StartupNotification.Listener {
    final FrontendApplication application;

    StartupListener(FrontendApplication frontendApplication) {
        this.application = frontendApplication;
    }

    public void startupPerformed(String args) {
        // "-connect<port>" asks for a connection on the given port, anything else is treated as a file to open
        if (args.startsWith("-connect")) {
            // For "-connect 8849" the trimmed port text is "8849"; a non-numeric port throws
            // NumberFormatException, which the empty catch ignores silently.
            String port = args.substring("-connect".length()).trim();
            try {
                new IdeCommunicator(Integer.parseInt(port), false).start();
            } catch (NumberFormatException nfex) {
            }
        } else {
            // Double quotes become spaces before trimming, so "\"a b\"" yields a b; a file that
            // isSupportedFile rejects is ignored and no frame is created.
            String arg = args.replace('\"', ' ').trim();
            if (FileChooserUtils.isSupportedFile(arg)) {
                FrontendFrame frame = FrontendApplication.INSTANCE.createSession(false);
                frame.bringToFront();
                frame.openFile(new File(arg));
            }
        }
    }
}

/*
 * Runs the three demo dialogs in turn; each modal dialog blocks until closed.
 */
package com.welneria.framework.gui.commandlink;

final class DemoRunner implements Runnable {
    @Override public void run() {
        CommandLinkDialog.showDemoSelection();
        CommandLinkDialog.showDemoOptions();
        CommandLinkDialog.showDemoProfiling();
    }
}

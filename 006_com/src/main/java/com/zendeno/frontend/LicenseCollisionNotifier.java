/*
 * Runs when a datagram shows another host using the same license key. It brings the active window
 * to the front if there is one, names the sender's host address, and then exits the application.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.AppFrame;

import java.awt.Window;
import java.net.DatagramPacket;

class LicenseCollisionNotifier implements Runnable
{
    final DatagramPacket packet;
    final FrontendApplication application;

    LicenseCollisionNotifier(FrontendApplication application, DatagramPacket packet)
    {
        this.application = application;
        this.packet = packet;
    }

    @Override
    public void run()
    {
        Window window = AppFrame.getActiveWindow();
        if (window != null) {
            window.toFront();
        }
        FrontendUtil.showMessage(window, "License collision detected. The key you have entered is in use by "
                + packet
                        .getAddress().getHostAddress()
                + ".\n"
                + "Please check your license key.", 0);
        // Exit status 1 follows the message, so the application ends once showMessage returns.
        application.exitApplication(1);
    }
}

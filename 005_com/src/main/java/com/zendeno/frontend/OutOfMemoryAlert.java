/*
 * Shows a one-time out-of-memory alert that can still appear after the heap is exhausted. A static
 * block prepares everything up front. This includes the message text, a zenity command where
 * neither Windows nor macOS is detected and /usr/bin/zenity exists, and a native alert on Windows
 * or macOS, while a large ballast array stays reachable. handle frees the ballast, lets only its
 * first caller through, shows whatever alert is available and then passes control to the
 * application's out-of-memory handling. A one-count latch marks dismissal; show displays an
 * ordinary dialog before any such error, or parks the event thread on that latch afterwards.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.install4j.runtime.alert.Alert;
import com.install4j.runtime.alert.AlertType;
import com.install4j.runtime.alert.MacosAlert;
import com.install4j.runtime.alert.WindowsAlert;
import com.zendeno.agent.a.EncodingUtil;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

public class OutOfMemoryAlert {
    private static final String title = FrontendMessages.getMessage("out.of.memory.alert");
    /**
     * Built at class load with the exit wording; handle reuses this text instead of formatting it
     * after memory has run out.
     */
    private static final String message = buildMessage(true);
    private static final AtomicBoolean shown = new AtomicBoolean();
    /**
     * Opened in handle when zenity exits with a non-zero status, and before the fallback Swing
     * dialog; waitForDismissal blocks until then.
     */
    private static final CountDownLatch dismissed = new CountDownLatch(1);
    private static final Runnable waitForDismissal = () -> {
        // If the wait is interrupted, the trace is printed and the runnable returns early.
        try {
            dismissed.await();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    };
    private static Alert<Object> alert;
    private static ProcessBuilder zenityCommand;

    // Released when the error occurs so that the alert can still be shown
    private static volatile byte[] memoryBallast = new byte[1000 * 10000];

    static {
        // The zenity text is fixed here at class load, so later message changes do not reach it.
        if (!EncodingUtil.isWindows() && !EncodingUtil.isMacOS() && new File("/usr/bin/zenity").isFile()) {
            zenityCommand =
                new ProcessBuilder().command(
                    "/usr/bin/zenity",
                    "--error",
                    "--width=400",
                    "--text="+message);
        } else {
            zenityCommand = null;
        }
        // On any other system alert stays null, so handle always ends in the Swing dialog branch,
        // even after zenity has run.
        if (EncodingUtil.isWindows()) {
            alert = (Alert) new WindowsAlert();
        } else if (EncodingUtil.isMacOS()) {
            alert = (Alert) new MacosAlert();
        } else {
            alert = null;
        }
        // The system property zendeno.noOOMEPreload skips loading the native alert's
        // dependencies early.
        if (alert != null && !Boolean.getBoolean("zendeno.noOOMEPreload")) {
            alert.initDependencies();
        }
    }

    /**
     * Empty body: calling it only forces class initialization, which runs the static block and
     * allocates the ballast.
     */
    static void preload() {
    }

    public static void handle() {
        // Freed before anything else, so the steps below have room to allocate.
        memoryBallast = null;
        // Only the first call from any thread gets past this check; later calls return at once.
        if (shown.compareAndSet(false, true)) {
            System.err.print("OutOfMemoryError on ");
            System.err.println(Thread.currentThread().getName());
            if (zenityCommand != null) {
                try {
                    Process process = zenityCommand.start();
                    pumpEventQueue();
                    // Exit status 0 leads straight to application handling, and any other status
                    // opens the latch instead.
                    if (process.waitFor() == 0) {
                        FrontendApplication.getInstance().handleOutOfMemory();
                    } else {
                        dismissed.countDown();
                    }
                } catch (InterruptedException | IOException e) {
                    e.printStackTrace();
                }
            }
            if (alert != null) {
                alert.useSecondaryLoop(false);
                Window window = BaseFrame.getActiveWindow();
                alert.parent(window).title(title).mainMessage(title).contentMessage(message);
                alert.alertType(AlertType.ERROR);
                // Only on Windows is the event thread parked before the native alert appears.
                if (EncodingUtil.isWindows()) {
                    pumpEventQueue();
                }
                alert.show();
                FrontendApplication.getInstance().handleOutOfMemory();
            } else {
                // Opens the latch before the modal dialog, so a thread waiting in waitForDismissal
                // is released before the dialog runs.
                dismissed.countDown();
                SwingLafUtils.runAndWait(() -> {
                    Dialogs.showErrorDialog(BaseFrame.findActiveFrame(), title, message, 0);
                    FrontendApplication.getInstance().handleOutOfMemory();

                });
            }
        }
    }

    // Blocks the event dispatch thread until the alert has been dismissed
    private static void pumpEventQueue() {
        try
        {
            // Only queues the wait onto the event thread and returns at once; any throwable while
            // queuing is ignored.
            SwingUtilities.invokeLater(waitForDismissal);
        }
        catch (Throwable t)
        {
        }
    }

    public static void show(boolean exit) {
        // Before any out-of-memory error this shows an ordinary dialog, with wording chosen by
        // exit. After one, it blocks on the latch, but only on the event thread and outside macOS.
        if (!shown.get()) {
            Dialogs.showErrorDialog(BaseFrame.findActiveFrame(), title, buildMessage(exit), exit ? 0 : 2);
        } else if (!EncodingUtil.isMacOS() && EventQueue.isDispatchThread()) {
            waitForDismissal.run();
        }
    }

    private static String buildMessage(boolean exit) {
        // Takes the label for the current Xmx value and the absolute path of the VM options file,
        // and formats them as {0} and {1} into either the exit wording or the restart wording.
        String value = Dialogs.getLabel("value");
        String path = VmOptionsManager.getVmOptionsFile(true).getAbsolutePath();
        if (exit) {
            return FrontendMessages.buildText("oome.error.message",
                          "There has been an out of memory error. Please set an -Xmx value higher than the current {0,comment:Xmx value} in\n\n" +
                          "{1,comment:file path}\n\n" +
                          "and start ZendeNo again.").format(value, path);
        } else {
            return FrontendMessages.buildText("oome.message",
                          "There has been an out of memory error. You can set an -Xmx value higher than the current {0,comment:Xmx value} in\n\n" +
                          "{1,comment:file path}\n\n" +
                          "and restart ZendeNo.").format(value, path);
        }
    }
}

/*
 * Reacts to an out-of-memory error by telling the user and then exiting the frontend. The static
 * initializer prepares the title and message while memory is still available, along with a native
 * alert on Windows or macOS or a zenity command on other systems with zenity installed. preload
 * exists only to trigger that initializer. handleOutOfMemory first drops a reserved ballast array,
 * and only its first caller goes on to show a dialog. The latch lets waitOnEdt park the event
 * dispatch thread while a native dialog is up, and showError blocks later callers on that thread
 * the same way.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.util.Platform;
import com.install4j.runtime.alert.Alert;
import com.install4j.runtime.alert.AlertType;
import com.install4j.runtime.alert.MacosAlert;
import com.install4j.runtime.alert.WindowsAlert;
import com.zendeno.agent.util.AgentOs;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Handling of out-of-memory errors in the frontend.
 */
public class OutOfMemoryHandler {
    private final static String title;
    private final static String message;
    /**
     * Set by the first handleOutOfMemory call, so repeated or concurrent errors produce a single
     * alert.
     */
    private final static AtomicBoolean alerted;
    /**
     * Counted down once a dialog path no longer needs the event dispatch thread held; until then
     * awaitLatch blocks whichever thread runs it.
     */
    private final static CountDownLatch latch;
    private static final Runnable awaitLatch;
    private static ProcessBuilder zenityCommand;
    private static Alert<Object> alert;

    /**
     * 10 MB ballast area
     */
    private volatile static byte[] memoryBallast = new byte[10_000_000];

    static {
        title = FrontendMessages.getString("out.of.memory.alert");
        message = buildMessage(true);
        alerted = new AtomicBoolean();
        latch = new CountDownLatch(1);
        awaitLatch = () -> {
            try {
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        };
        // zenity is used only on systems that are neither Windows nor macOS and have it at this
        // path; the prepared message is passed as its text argument.
        if (!AgentOs.isWindows() && !AgentOs.isMacos() && new File("/usr/bin/zenity").isFile()) {
            zenityCommand = new ProcessBuilder().command("/usr/bin/zenity", "--error",
                "--width=400", "--text=" + message);
        } else {
            zenityCommand = null;
        }
        if (AgentOs.isWindows()) {
            alert = (Alert) new WindowsAlert();
        } else if (AgentOs.isMacos()) {
            alert = (Alert) new MacosAlert();
        } else {
            alert = null;
        }
        // Setting the system property zendeno.noOOMEPreload skips loading the alert's
        // dependencies up front.
        if (alert != null && !Boolean.getBoolean("zendeno.noOOMEPreload")) {
            // Preload the alert's dependencies
            alert.initDependencies();
        }
    }

    static void preload() {
        // calling this method runs the static initializer
    }

    /**
     * Dropping the ballast first frees about 10 MB for building and showing the dialog. The
     * compareAndSet makes every later call skip straight past the alert.
     */
    public static void handleOutOfMemory() {
        // deallocate ballast
        memoryBallast = null;

        if (alerted.compareAndSet(false, true)) {
            System.err.print("OutOfMemoryError on ");
            System.err.println(Thread.currentThread().getName());
            if (zenityCommand != null) {
                try {
                    Process process = zenityCommand.start();
                    waitOnEdt();
                    // zenity exits with status 0 when its dialog is confirmed, and the application
                    // then exits. Any other status releases the latch so the parked event dispatch
                    // thread resumes.
                    if (process.waitFor() == 0) {
                        FrontendApplication.getInstance().exit();
                    } else {
                        latch.countDown();
                    }
                } catch (InterruptedException | IOException e) {
                    e.printStackTrace();
                }
            }
            if (alert != null) {
                alert.useSecondaryLoop(false);
                Window window = BaseFrame.getCurrentWindow();
                alert.parent(window)
                        .title(title)
                        .mainMessage(title)
                        .contentMessage(message);
                alert.alertType(AlertType.ERROR);
                // On Windows the event dispatch thread is parked while the native alert is open;
                // on macOS it is left running.
                if (AgentOs.isWindows()) {
                    waitOnEdt();
                }
                alert.show();
                // The application exits as soon as the native alert returns.
                FrontendApplication.getInstance().exit();
            } else {
                // The Swing fallback needs the event dispatch thread free, so the latch is
                // released before the dialog is queued and waited on.
                latch.countDown();
                GuiUtils.runOnEdtAndWait(() -> {
                    Dialogs.showMessage(BaseFrame.getCurrentFrame(), title, message, JOptionPane.OK_OPTION);
                    FrontendApplication.getInstance().exit();
                });
            }
        }
    }

    /**
     * Blocks the event dispatch thread until the latch is released.
     */
    private static void waitOnEdt() {
        try {
            SwingUtilities.invokeLater(awaitLatch);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Shows the out-of-memory message unless the alert has already been shown.
     * @param exit selects the message that asks to start ZendeNo again
     */
    public static void showError(boolean exit) {
        if (!alerted.get()) {
            Dialogs.showMessage(BaseFrame.getCurrentFrame(), title, buildMessage(exit), exit ? JOptionPane.OK_OPTION : JOptionPane.WARNING_MESSAGE);
        } else {
            // After the alert has been triggered, a call on the event dispatch thread blocks on
            // the latch instead of opening a second dialog, except on macOS.
            if (!AgentOs.isMacos() && EventQueue.isDispatchThread()) {
                awaitLatch.run();
            }
        }
    }

    /**
     * Fills the current -Xmx value and the absolute path of the JVM options file into a localized
     * message. exit selects the wording that asks for a fresh start, which is also the variant the
     * static initializer uses.
     */
    private static String buildMessage(boolean exit) {
        String xmxValue = Platform.getXmxValue("value");
        String path = JvmOptionsFile.getFile(true).getAbsolutePath();
        if (exit) {
            return FrontendMessages.getFormat("oome.error.message",
                    "There has been an out-of-memory error. Please set an -Xmx value higher than the current {0,comment:Xmx value} in\n\n{1,comment:file path}\n\nand start ZendeNo again.")
                    .format(xmxValue, path);
        }
        return FrontendMessages.getFormat("oome.message",
            "There has been an out-of-memory error. You can set an -Xmx value higher than the current {0,comment:Xmx value} in\n\n{1,comment:file path}\n\nand restart ZendeNo.")
            .format(xmxValue, path);
    }
}

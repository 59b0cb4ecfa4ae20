/*
 * Reports an out-of-memory error to the user and then terminates the frontend, using dialog means
 * that can still work with very little free heap. The static initializer prepares everything in
 * advance: the message text, a native alert on Windows and macOS, an external zenity process on
 * other systems where that file exists, and a reserve array that handle drops first. handle acts
 * only once per process, guarded by an atomic flag. show then either shows an ordinary dialog or,
 * while handling is under way, blocks the event thread on a latch until the first dialog lets go.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.StackedDialog;
import com.install4j.runtime.alert.Alert;
import com.install4j.runtime.alert.AlertType;
import com.install4j.runtime.alert.MacosAlert;
import com.install4j.runtime.alert.WindowsAlert;
import com.zendeno.agent.util.RuntimeFlags;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

public class OutOfMemoryHandler {
    private static final String title = FrontendMessages.getMessage("out.of.memory.alert");
    /**
     * Built up front with the exiting variant of the text, so handle does no message formatting.
     */
    private static final String message = buildMessage(true);
    private static final AtomicBoolean handling = new AtomicBoolean();
    /**
     * Counted down once the event thread no longer needs to stay parked. awaitDismissal blocks on
     * it until then.
     */
    private static final CountDownLatch dismissLatch = new CountDownLatch(1);
    private static final Runnable awaitDismissal = () -> {
        try {
            dismissLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    };

    private static Alert<Object> alert;
    private static ProcessBuilder zenityCommand;

    // Reserved heap memory that is released when an out of memory error is handled,
    // so that there is enough memory left to show the message.
    private static volatile byte[] memoryBallast = new byte[10_000_000];

    static {
        // The external dialog is used only off Windows and macOS and only when the file exists.
        // Otherwise the command stays null.
        if (RuntimeFlags.isWindows() || RuntimeFlags.isMacOS() || !new File("/usr/bin/zenity").isFile())
            zenityCommand = null;
        else {
            zenityCommand = new ProcessBuilder().command("/usr/bin/zenity", "--error", "--width=400", "--text=" + message);
        }

        if (RuntimeFlags.isWindows())
            alert = (Alert) new WindowsAlert();
        else if (RuntimeFlags.isMacOS())
            alert = (Alert) new MacosAlert();
        else
            alert = null;

        // Initialize dependencies for the alert dialog in advance.
        if (alert != null && !Boolean.getBoolean("zendeno.noOOMEPreload"))
            alert.initDependencies();
    }

    /**
     * Ensure static initialization of instances and their dependent classes.
     */
    static void initialize() {
    }

    public static void handle() {
        // The reserve is dropped before the guard check, so every call frees it. Only the first
        // caller goes on to report the error.
        memoryBallast = null;
        if (!handling.compareAndSet(false, true))
            return;

        System.err.print("OutOfMemoryError on ");
        System.err.println(Thread.currentThread().getName());
        if (zenityCommand != null) {
            try {
                Process process = zenityCommand.start();
                // The event thread is parked on the latch while the external dialog is open. An
                // exit value of 0 terminates the program, and any other value releases the latch.
                awaitOnEventThread();
                int exitValue = process.waitFor();
                if (exitValue == 0)
                    // OK pressed
                    FrontendApplication.getInstance().terminate();
                else
                    dismissLatch.countDown();
            } catch (InterruptedException | IOException e) {
                e.printStackTrace();
            }
        }

        // alert is null wherever the external dialog is used. After a non-OK exit from that
        // dialog, the else branch below still shows the Swing message.
        if (alert != null) {
            alert.useSecondaryLoop(false);

            // The parent is the topmost stacked dialog when one is open, otherwise the active
            // frame.
            Window parent = StackedDialog.getTopDialog();
            if (parent == null) {
                parent = BaseFrame.findActiveFrame();
            }
            alert.parent(parent)
                    .title(title)
                    .mainMessage(title)
                    .contentMessage(message);

            alert.alertType(AlertType.ERROR);
            // Only on Windows is the event thread parked before the native alert is shown. On
            // every system the program terminates once show returns.
            if (RuntimeFlags.isWindows())
                awaitOnEventThread();
            alert.show();
            FrontendApplication.getInstance().terminate();
        } else {
            // The latch is released first because the Swing dialog below runs on the event thread,
            // which a pending awaitDismissal would otherwise block.
            dismissLatch.countDown();
            SwingUtils.runOnEdt(() -> {
                DialogUtil.showMessage(BaseFrame.findActiveFrame(), title, message, 0);
                FrontendApplication.getInstance().terminate();
            });
        }
    }

    private static void awaitOnEventThread() {
        try {
            // invokeLater only queues the wait, and the caller carries on at once. Any Throwable,
            // including another memory error, is ignored.
            SwingUtilities.invokeLater(OutOfMemoryHandler.awaitDismissal);
        } catch (Throwable ignore) {
        }
    }

    /**
     * Before any handle call, this shows an ordinary dialog whose text and mode depend on
     * exitProgram. During handling, on the event thread and off macOS, it blocks that thread until
     * the latch opens. In every other case it does nothing.
     */
    public static void show(boolean exitProgram) {
        if (!handling.get())
            DialogUtil.showMessage(BaseFrame.findActiveFrame(), title, buildMessage(exitProgram), exitProgram ? 0 : 2);
        else if (!RuntimeFlags.isMacOS() && EventQueue.isDispatchThread())
            // freeze
            awaitDismissal.run();
    }

    private static String buildMessage(boolean exitProgram) {
        // The two message arguments are the current maximum heap setting and the absolute path of
        // the VM options file.
        String value = FrontendUi.getMaxHeapSize("value");
        String path = ActionMenuItem.getVmOptionsFile(true).getAbsolutePath();
        if (exitProgram) {
            return FrontendMessages.buildText("oome.error.message", "There has been an out of memory error. Please set an -Xmx value higher than the current {0,comment:Xmx value} in\n\n" +
                    "{1,comment:file path}\n\nand start ZendeNo again.").format(value, path);
        }
        else {
            return FrontendMessages.buildText("oome.message", "There has been an out of memory error. You can set an -Xmx value higher than the current {0,comment:Xmx value} in\n\n" +
                    "{1,comment:file path}\n\nand restart ZendeNo.").format(value, path);
        }
    }
}

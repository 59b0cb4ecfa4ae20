/*
 * Keeps one process-wide application object that supplies Swing dialogs, buttons and help text to
 * the framework. install registers it, throws on a second install until resetInstance runs, and
 * points MessageHub at an adapter that turns reports into message dialogs on the active window.
 * Framework windows are the StackedDialog and CascadingFrame kinds. Before an alert on a
 * CascadingFrame, that frame is handed to StackedDialog.setLastFrame.
 */
package com.welneria.framework;

import com.welneria.framework.gui.CascadingFrame;
import com.welneria.framework.gui.StackedDialog;
import com.welneria.framework.gui.YesNo;

import java.awt.Component;
import java.awt.Window;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;

public abstract class FrameworkApplication extends CommonApplicationServices {
    private static FrameworkApplication instance;

    public static FrameworkApplication getInstance() {
        return instance;
    }

    public static void resetInstance() {
        clearInstance();
        // Clears both the superclass registration and this field, so install may be called again
        // afterwards.
        instance = null;
    }

    @Override
    public boolean isFrameworkWindow(Window window) {
        return window instanceof StackedDialog || window instanceof CascadingFrame;
    }

    @Override
    public void beforeAlertOn(Window w) {
        if (w instanceof CascadingFrame) {
            StackedDialog.setLastFrame((CascadingFrame)w);
        }
    }

    @Override
    public boolean confirmOverwrite(Window parent, File file) {
        // Asks a Yes/No question titled Confirm overwrite with the file in the text; the result is
        // true only when the subclass's showOptionDialog returns YES.
        return showOptionDialog(parent, "Confirm overwrite",
                "File already exists. Do you want to overwrite\n" + 
                        file + "?", YesNo.YES, YesNo.NO, JOptionPane.QUESTION_MESSAGE).isYes();
    }

    public static void install(FrameworkApplication app) {
        setInstance(app);
        // A second install without resetInstance in between throws here, after the setInstance
        // call above has already run.
        if (instance != null)
            throw new RuntimeException();
        instance = app;
        // From here on MessageHub reports appear as dialogs instead of the default handler's
        // standard-error output.
        MessageHub.set(new MessageAdapter(app));
    }

    public abstract <E extends Enum<E>> E showOptionDialog(final Component parent, final String title, final String message,
            final E yesOption, final E noOption, final int messageType);

    public abstract void showMessage(Component parent, String title, String message, int messageType);

    public abstract JButton createButton(String title);

    public abstract void setHelpText(JComponent comp, String text);

    public abstract void setDefaultButton(JRootPane pane, String text);

    public abstract void showError(String text);

    public abstract String getApplicationName2();

    public abstract File getAppDirectory();

    private static class MessageAdapter implements MessageHandler {
        private FrameworkApplication app;

        public MessageAdapter(FrameworkApplication app) {
            this.app = app;
        }

        @Override
        public void report(String caption, String text, Level2 level) {
            // The dialog is anchored on CascadingFrame's active window, and the level picks the
            // JOptionPane message type.
            app.showMessage(CascadingFrame.getActiveWindow(), caption, text, toDialogType(level));
        }

        private int toDialogType(Level2 level) {
            switch (level) {
            case ERROR:
                return JOptionPane.ERROR_MESSAGE;
            case WARNING:
                return JOptionPane.WARNING_MESSAGE;
            // INFO and any other level map to an information dialog.
            default:
                return JOptionPane.INFORMATION_MESSAGE;
            }
        }
    }
}

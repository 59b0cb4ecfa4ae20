/*
 * Lets the application show messages, yes/no choices and overwrite confirmations, while subclasses
 * supply the actual dialog code and application details. Calling install stores one instance in a
 * static field, passes it to setInstance, and registers a report handler with Notifier. That
 * handler turns each report into a message dialog over the active window. Call install once before
 * anything uses getInstance, and call reset to drop the stored instance.
 */
package com.welneria.framework;

import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.ConfirmChoice3;
import com.welneria.framework.gui.Messages2;
import com.install4j.runtime.util.CustomDialog;
import com.install4j.runtime.wizard.CustomFrame;

import java.awt.Component;
import java.awt.Window;
import java.io.File;

import javax.swing.JOptionPane;

/**
 * Application services that show dialogs. Installing an instance also routes reports from {@link Notifier}
 * to message dialogs.
 */
public abstract class Dialogs extends CommonApplicationServices {
    private static Dialogs instance;
    
    public static Dialogs getInstance() {
        return instance;
    }
    
    /**
     * clearInstance runs before the local field is nulled, so both stored copies are cleared
     * together.
     */
    public static void reset() {
        clearInstance();
        instance = null;
    }

    /**
     * Keeps the installed instance so reports can reach the abstract showMessage.
     */
    private static class DialogReportHandler implements AlertKind {
        private Dialogs app;
        public DialogReportHandler(Dialogs app) {
            this.app = app;
        }
        
        @Override
        public void show(String title, String message, Severity severity) {
            app.showMessage(BaseFrame.getActiveWindow(), title, message, severityCode(severity));
        }
        
        /**
         * Maps ERROR and WARNING to the matching JOptionPane type; any other severity shows as
         * information.
         */
        private int severityCode(Severity severity) {
            switch (severity) {
                case ERROR: return JOptionPane.ERROR_MESSAGE;
                case WARNING: return JOptionPane.WARNING_MESSAGE;
                default: return JOptionPane.INFORMATION_MESSAGE;
            }
        }
    }

    @Override
    public boolean isFrameworkWindow(Window w) {
        return w instanceof BaseDialog || w instanceof BaseFrame || w instanceof CustomDialog ||
                w instanceof CustomFrame;
    }
    
    /**
     * A second install throws a RuntimeException, and the first instance stays in the static
     * field.
     */
    public static void install(Dialogs app) {
        setInstance(app);
        
        if (instance != null)
            throw new RuntimeException();
        
        instance = app;
        Notifier.setSink(new DialogReportHandler(app));
    }
    
    @Override
    public void beforeAlertOn(Window window) {
        if (window instanceof BaseFrame) {
            BaseDialog.setActiveFrame((BaseFrame)window);
        }
    }
    
    /**
     * Returns true only when the choice returned from the YES/NO dialog reports itself as
     * affirmative.
     */
    @Override
    public boolean confirmOverwrite(Window parent, File file) {
        return showChoiceDialog(parent, Messages2.getString("confirm.overwrite.alert"), 
                Messages2.getString("confirm.overwrite.message", file),
                ConfirmChoice3.YES, ConfirmChoice3.NO, JOptionPane.QUESTION_MESSAGE).isAffirmative();
    }

    public abstract <E extends Enum<E>> E showChoiceDialog(Component parent, String title, String message,
            E option1, E option2, int messageType);

    public abstract void showMessage(Component parent, String title, String message, int messageType);

    public abstract BaseFrame getMainFrame();

    public abstract File getDataDirectory();

    public abstract boolean isEvaluation();

    public abstract String getAppName();

    /**
     * The redirect URL with its product query, to which MajorUpgradeDialog adds "&target=...".
     */
    public abstract String getUpgradeBaseUrl();
}

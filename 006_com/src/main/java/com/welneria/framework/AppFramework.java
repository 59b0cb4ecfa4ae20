package com.welneria.framework;

import java.awt.Component;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JRootPane;

/**
 * Defines the interface for a general, optional container application.
 */
public abstract class AppFramework {
    /**
     * The one framework installed for the process; null until install is called and again after
     * reset.
     */
    private static AppFramework instance;

    public static AppFramework getInstance() {
        return instance;
    }

    public static void reset() {
        instance = null;
    }

    /**
     * Can be called only once per reset; a second install throws. Also routes MessageHub reports
     * to this framework's dialogs.
     */
    public static void install(AppFramework instance) {
        if (AppFramework.instance != null)
            throw new RuntimeException();
        AppFramework.instance = instance;
        MessageHub.setSink(new MessageForwarder(instance));
    }

    /** Asks the user to choose between two options. */
    public abstract Enum askOption(Component parent, String message, Enum option1, Enum option2, int kind);

    /** Displays an error, warning or information message to the user. */
    public abstract void showMessage(Component parent, String message, int kind);

    /** Creates a new button. */
    public abstract JButton createButton(String text);


    public abstract void setComponentTitle(JComponent c, String name);

    public abstract void setRootPaneTitle(JRootPane c, String name);

    public abstract List getWindows();


    public abstract String getLastDirectory();

    public abstract void setLastDirectory(String path);

    public abstract String getAppName();

}

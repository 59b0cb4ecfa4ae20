package com.welneria.framework;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * The running application as the editor and framework screens see it: where messages go and
 * whether the user interface runs in a browser (web mode) instead of on the desktop.
 */
public class Application {
    private static Application instance = new Application();

    public static Application get() {
        return instance;
    }

    /**
     * Web mode is on when the process was started with -Dwelneria.webMode=true; local files and
     * URLs cannot be opened for the user then, so they are shown as text.
     */
    public boolean isWebMode() {
        return Boolean.getBoolean("welneria.webMode");
    }

    /**
     * Shows a message dialog. The header is the main line; the optional detail follows it in a
     * paragraph of its own. The type is one of the JOptionPane message types.
     */
    public void showMessage(Component parent, String header, String detail, int type) {
        String text = detail == null ? header : header + "\n\n" + detail;
        CommonApplicationServices services = CommonApplicationServices.getInstance();
        String title = services != null ? services.getApplicationName() : null;
        JOptionPane.showMessageDialog(parent, text, title, type);
    }
}

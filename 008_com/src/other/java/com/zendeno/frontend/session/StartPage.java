/*
 * Base panel for the start-center tabs that holds the frontend and listener it was built with.
 * Subclasses override isOpenEnabled, and updateOpenEnabled turns its result into an openEnabled
 * property change. createButton builds the pages' action buttons.
 */
package com.zendeno.frontend.session;

import com.sylanex.util.Flags;
import com.zendeno.frontend.window.BaseWindow;

import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;

public abstract class StartPage extends JPanel {
    public static final String OPEN_ENABLED_PROPERTY = "openEnabled";
    private BaseWindow frontend;
    private ActionListener listener;
    /**
     * Holds the last value fired by updateOpenEnabled; reset returns it to false, after which an
     * unforced update fires only when isOpenEnabled returns true.
     */
    private boolean lastOpenEnabled = false;

    protected StartPage(BaseWindow frontend, ActionListener listener) {
        this.frontend = frontend;
        this.listener = listener;
    }

    public void updateOpenEnabled(boolean force) {
        boolean openEnabled = isOpenEnabled();
        if (force || openEnabled != lastOpenEnabled) {
            // The old value is always the opposite of the new one because
            // Component.firePropertyChange drops events whose old and new values are equal, so a
            // forced update always produces an event.
            firePropertyChange(OPEN_ENABLED_PROPERTY, !openEnabled, openEnabled);
            lastOpenEnabled = openEnabled;
        }
    }

    protected BaseWindow getFrontend() {
        return frontend;
    }

    protected ActionListener getListener() {
        return listener;
    }

    protected boolean isOpenEnabled() {
        return false;
    }

    public void reset() {
        lastOpenEnabled = false;
    }

    protected JButton createButton(Action action) {
        JButton button = new JButton(action);
        if (Flags.isLargeFonts()) {
            button.setIcon(null);
        }
        // JButton(Action) takes its tooltip from the action, so the tooltip is cleared here; under
        // large fonts the icon is dropped as well.
        button.setToolTipText(null);
        return button;
    }
}

package com.welneria.framework.gui;

/**
 * A top-level window of the application. Dialogs look it up as their owner among the ancestors
 * of a component; the launcher creates a bare one as the owner of the setup wizard and the key
 * dialog when no other window is showing yet.
 */
public class ApplicationWindow extends AppFrame {

    public ApplicationWindow() {
        super();
    }
}

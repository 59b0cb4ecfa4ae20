package com.welneria.framework.gui;

import java.awt.Frame;
import java.awt.Rectangle;

/**
 * The owner of dialogs that are opened for the application as a whole, not for one of its
 * windows, such as the About dialog from the macOS application menu. It stands for the given
 * frame, and when there is none, it is an undecorated frame of no size in the middle of the
 * screen, so the dialogs are centered there.
 */
public class DialogOwner extends AppFrame {

    private final Frame frame;

    public DialogOwner(Frame frame) {
        this.frame = frame;
        setUndecorated(true);
        Rectangle bounds = frame != null && frame.isShowing() ? frame.getBounds() : getGraphicsConfiguration().getBounds();
        setBounds(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2, 0, 0);
    }

    @Override
    protected int getDefaultWidth() {
        return 0;
    }

    @Override
    protected int getDefaultHeight() {
        return 0;
    }

    /**
     * Dialogs of this owner belong to the frame it stands for, if there is one.
     */
    @Override
    protected Frame resolveOwner(AppFrame owner) {
        return frame != null ? frame : this;
    }
}

package com.welneria.framework.gui;

import java.awt.LayoutManager;
import java.awt.Window;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Base of the framework's panels and of the pages shown in a {@link StackedDialog} (settings and
 * licence pages). A page is told when it is entered and left, can mark its dialog's content as
 * changed and can veto closing the dialog.
 */
public class BasePanel extends JPanel {

    public BasePanel() {
    }

    public BasePanel(LayoutManager layout) {
        super(layout);
    }

    /**
     * The stacked dialog that shows this panel, or null when the panel is not shown in one.
     */
    public StackedDialog getDialog() {
        Window window = SwingUtilities.getWindowAncestor(this);
        return window instanceof StackedDialog ? (StackedDialog) window : null;
    }

    /**
     * Called when the user changed something on this page. Does nothing by default.
     */
    public void markDirty() {
    }

    /**
     * Whether the dialog showing this page may close; pages that validate their input refuse.
     */
    public boolean canClose() {
        return true;
    }

    /**
     * Called when the page becomes the visible page of its dialog.
     */
    public void onEnter() {
    }

    /**
     * Called when another page is selected or the dialog closes.
     */
    public void onLeave() {
    }
}

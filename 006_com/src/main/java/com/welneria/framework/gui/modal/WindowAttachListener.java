/*
 * Waits for a window that was not yet visible to open or activate, then queues the glass pane
 * install on the event dispatch thread and unregisters itself.
 */
package com.welneria.framework.gui.modal;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

class WindowAttachListener extends WindowAdapter
{
    final Window window;
    final JComponent component;
    final ModalGlass owner;

    WindowAttachListener(ModalGlass owner, Window window, JComponent component)
    {
        this.owner = owner;
        this.window = window;
        this.component = component;
    }

    @Override
    public void windowOpened(WindowEvent e)
    {
        scheduleAttach();
    }

    @Override
    public void windowActivated(WindowEvent e)
    {
        scheduleAttach();
    }

    private void scheduleAttach()
    {
        // Install the glass pane later on the event dispatch thread
        SwingUtilities.invokeLater(new AttachRunnable(this));
        // Removing itself on the first event keeps a following open or activate event from
        // scheduling a second install.
        window.removeWindowListener(this);
    }
}

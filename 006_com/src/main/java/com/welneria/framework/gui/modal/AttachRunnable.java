/*
 * Runs a deferred glass pane install, handing the listener's window and content to its owning
 * ModalGlass.
 */
package com.welneria.framework.gui.modal;

class AttachRunnable implements Runnable
{
    final WindowAttachListener listener;

    AttachRunnable(WindowAttachListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void run()
    {
        listener.owner.installGlassPane(listener.window, listener.component);
    }
}

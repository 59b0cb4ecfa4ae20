package com.welneria.framework.gui.modal;

import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.RootPaneContainer;

/**
 * Shows a component modally on the glass pane of a window and passes its
 * result on to a callback
 */
public class ModalGlass
{
    /**
     * Null until the glass pane is installed, which for a hidden window happens only after it
     * opens.
     */
    private JRootPane rootPane;
    private ResultCallback callback;

    public static void install(Window window, JComponent content,
        ResultCallback callback)
    {
        new ModalGlass(window, content, callback);
    }

    private ModalGlass(Window window, JComponent content,
        ResultCallback callback)
    {
        this.callback = callback;
        ((ModalTarget)content).attach(this);

        // Wait for the window to become visible before setting the glass pane
        if (window.isVisible())
        {
            installGlassPane(window, content);
        }
        else
        {
            window.addWindowListener(new WindowAttachListener(this, window, content));
        }
    }

    final void installGlassPane(Window window, JComponent content)
    {
        // The window must be a RootPaneContainer such as JFrame or JDialog, or this cast throws.
        rootPane = ((RootPaneContainer)window).getRootPane();
        GlassPane glassPane = new GlassPane(rootPane, content);
        rootPane.setGlassPane(glassPane);
        glassPane.setVisible(true);
    }

    public void complete(Object result)
    {
        // Hiding first puts back the window's default button before the callback sees the result.
        rootPane.getGlassPane().setVisible(false);
        callback.onResult(result);
    }
}

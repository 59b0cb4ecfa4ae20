/*
 * Menu action that opens the page setup dialog on a separate PageFormatThread, so the event thread
 * is not blocked while the modal dialog is open. Before the thread starts, it shows the root
 * pane's glass pane and records whether the glass pane was already visible. The thread later hands
 * that flag to GlassPaneHider.
 */
package app.layout3;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

final class PageFormatAction extends AbstractAction
{

    private final PrintPreviewPanel panel;

    public PageFormatAction(PrintPreviewPanel panel)
    {
        super("Format ...");
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent evt)
    {
        PrintPreviewPanel.getZoomModel(panel);
        // The zoom model is passed to SwingUtilities.getRootPane, so it must be a Component; the
        // result is null when it is not yet in a window.
        JRootPane rootPane = SwingUtilities.getRootPane(PrintPreviewPanel.getZoomModel(panel));
        boolean glassVisible;
        if(rootPane != null)
        {
            // Captured before the glass pane is shown, so the flag holds the state the pane had
            // before this action.
            glassVisible = rootPane.getGlassPane() != null && rootPane.getGlassPane().isVisible();
            rootPane.getGlassPane().setVisible(true);
            // When NodeRealizer.debugFlag is set, the recorded flag is forced to false, and the
            // later GlassPaneHider step does nothing.
            if(NodeRealizer.debugFlag)
                glassVisible = false;
        } else
        {
            glassVisible = false;
        }
        // The thread keeps this action to reach the panel, and keeps the flag and root pane for
        // the visibility step at the end.
        PageFormatThread thread = new PageFormatThread(this, panel, glassVisible, rootPane);
        thread.start();
    }

    static PrintPreviewPanel getPanel(PageFormatAction pfa)
    {
        return pfa.panel;
    }
}

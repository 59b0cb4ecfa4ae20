/*
 * Background thread started by PageFormatAction that runs the printer job's page setup dialog,
 * which blocks until it is closed. It then posts two tasks to the event thread in order:
 * PageFormatUpdater, which applies the chosen format to the panel, and GlassPaneHider, which
 * handles the glass pane. Its static accessors expose the panel, flag and root pane to those
 * tasks.
 */
package app.layout3;

import java.awt.print.PageFormat;

import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

class PageFormatThread extends Thread
{

    private final PrintPreviewPanel panel;
    private final boolean glassVisible;
    private final JRootPane rootPane;
    private final app.layout3.PageFormatAction action;

    PageFormatThread(PageFormatAction action, PrintPreviewPanel panel, boolean glassVisible, JRootPane rootPane)
    {
        this.action = action;
        this.panel = panel;
        this.glassVisible = glassVisible;
        this.rootPane = rootPane;
    }

    public void run()
    {
        try
        {
            // PrinterJob.pageDialog returns the original format when the dialog is cancelled, so
            // the panel receives its current format again.
            PageFormat pf = PrintPreviewPanel.getPrinterJob(PageFormatAction.getPanel(action)).pageDialog(PrintPreviewPanel.getPageFormat(PageFormatAction.getPanel(action)));
            // The panel is updated on the event thread, not on this worker thread.
            SwingUtilities.invokeLater(new PageFormatUpdater(this, pf));
        }
        finally
        {
            // Posted in finally, so it is queued even if the dialog throws; after a normal return
            // it runs after PageFormatUpdater, because invokeLater keeps order.
            SwingUtilities.invokeLater(new GlassPaneHider(this));
        }
    }

    static PrintPreviewPanel getPanel(PageFormatThread pft)
    {
        return pft.panel;
    }

    static boolean getGlassVisible(PageFormatThread pft)
    {
        return pft.glassVisible;
    }

    static JRootPane getRootPane(PageFormatThread pft)
    {
        return pft.rootPane;
    }
}

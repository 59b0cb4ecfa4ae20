/*
 * Worker thread that shows the printer job's print dialog and, when the user confirms, prints the
 * job and posts PrintRepaintTask to the event thread. Afterwards it reapplies the glass pane flag
 * recorded by PrintAction.
 */
package app.layout3;

import java.awt.print.PrinterException;

import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

class PrintThread extends Thread
{

    private final ZoomModel zoomModel;
    private final PrintPreviewPanel panel;
    private final boolean glassVisible;
    private final JRootPane rootPane;
    private final PrintAction action;

    PrintThread(PrintAction action, ZoomModel zoomModel, PrintPreviewPanel panel, boolean glassVisible, JRootPane rootPane)
    {
        this.action = action;
        this.zoomModel = zoomModel;
        this.panel = panel;
        this.glassVisible = glassVisible;
        this.rootPane = rootPane;
    }

    public void run()
    {
        try
        {
            // printDialog returns false when the user cancels, so nothing is printed and no
            // repaint is posted.
            if(PrintPreviewPanel.getPrinterJob(PrintAction.getPanel(action)).printDialog())
            {
                try
                {
                    PrintPreviewPanel.getPrinterJob(PrintAction.getPanel(action)).print();
                    // Posted only after print() returns without a PrinterException.
                    SwingUtilities.invokeLater(new PrintRepaintTask(this));
                }
                catch(PrinterException e)
                {
                    // Print failures are only written to standard error; the finally block still
                    // runs.
                    e.printStackTrace();
                }
            }
        }
        finally
        {
            // Unlike the page-format path, this visibility step runs on this thread rather than
            // being posted to the event thread; it runs only when the flag is true.
            if(glassVisible && rootPane != null && rootPane.getGlassPane() != null)
                rootPane.getGlassPane().setVisible(glassVisible);
        }
    }

    static ZoomModel getZoomModel(PrintThread pt)
    {
        return pt.zoomModel;
    }

    static PrintPreviewPanel getPanel(PrintThread pt)
    {
        return pt.panel;
    }
}

/*
 * Menu action that prepares the panel's printer job and then runs the print dialog and printing on
 * a PrintThread, so the event thread stays responsive. It shows the glass pane first and passes
 * the zoom model, panel and a visibility flag to the thread for the follow-up repaint and glass
 * pane step.
 */
package app.layout3;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

final class PrintAction extends AbstractAction
{

    private final PrintPreviewPanel panel;

    public PrintAction(PrintPreviewPanel panel)
    {
        super("Print ...");
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent evt)
    {
        // The printable and page format are set on the event thread before the worker starts, so
        // print() uses the format chosen most recently.
        PrintPreviewPanel.getPrinterJob(panel).setPrintable(PrintPreviewPanel.getPrintable(panel), PrintPreviewPanel.getPageFormat(panel));
        ZoomModel zoomModel = PrintPreviewPanel.getZoomModel(panel);
        JRootPane rootPane = SwingUtilities.getRootPane(PrintPreviewPanel.getZoomModel(panel));
        boolean glassVisible;
        if(rootPane != null)
        {
            // The flag is read after the glass pane is shown, so it is true whenever a root pane
            // exists, unless NodeRealizer.debugFlag clears it.
            rootPane.getGlassPane().setVisible(true);
            glassVisible = rootPane.getGlassPane() != null && rootPane.getGlassPane().isVisible();
            if(NodeRealizer.debugFlag)
                glassVisible = false;
        } else
        {
            glassVisible = false;
        }
        // The zoom model goes to the thread so that PrintRepaintTask can refresh it after
        // printing.
        PrintThread thread = new PrintThread(this, zoomModel, panel, glassVisible, rootPane);
        thread.start();
    }

    static PrintPreviewPanel getPanel(PrintAction pa)
    {
        return pa.panel;
    }
}

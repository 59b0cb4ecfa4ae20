/*
 * Event-thread task that refreshes the print thread's zoom model and then repaints its panel, so
 * the preview is redrawn after a print job.
 */
package app.layout3;

class PrintRepaintTask implements Runnable
{

    private final app.layout3.PrintThread printThread;

    PrintRepaintTask(PrintThread printThread)
    {
        this.printThread = printThread;
    }

    public void run()
    {
        PrintThread.getZoomModel(printThread).refresh();
        PrintThread.getPanel(printThread).repaint();
    }
}

/*
 * Event-thread task that passes the page format from the page dialog to the panel owned by the
 * posting PageFormatThread.
 */
package app.layout3;

import java.awt.print.PageFormat;

class PageFormatUpdater implements Runnable
{

    private final PageFormat pageFormat;
    private final app.layout3.PageFormatThread thread;

    PageFormatUpdater(PageFormatThread thread, PageFormat pageFormat)
    {
        this.thread = thread;
        this.pageFormat = pageFormat;
    }

    public void run()
    {
        PageFormatThread.getPanel(thread).setPageFormat(pageFormat);
    }
}

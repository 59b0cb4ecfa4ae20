/*
 * Event-thread task, posted by PageFormatThread as its last step, that reapplies the glass pane
 * visibility flag PageFormatAction recorded.
 */
package app.layout3;

class GlassPaneHider implements Runnable
{

    private final app.layout3.PageFormatThread thread;

    GlassPaneHider(PageFormatThread thread)
    {
        this.thread = thread;
    }

    public void run()
    {
        // Runs only when the recorded flag is true and a root pane and glass pane exist, so the
        // value passed to setVisible is always true.
        if(PageFormatThread.getGlassVisible(thread) && PageFormatThread.getRootPane(thread) != null && PageFormatThread.getRootPane(thread).getGlassPane() != null)
            PageFormatThread.getRootPane(thread).getGlassPane().setVisible(PageFormatThread.getGlassVisible(thread));
    }
}

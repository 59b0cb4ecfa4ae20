/*
 * Runnable that refreshes a MaximumLabel's text when it runs.
 */
package com.zendeno.frontend.i.windows;

class UpdateTask implements Runnable
{
    final MaximumLabel label;

    UpdateTask(MaximumLabel label)
    {
        this.label = label;
    }

    public void run()
    {
        label.updateText();
    }
}

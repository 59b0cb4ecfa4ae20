/*
 * Writes the latest found-JVM count into the progress page's label; setJVMsFound queues it to run
 * on the event thread.
 */
package com.zendeno.frontend.jvmsearch.wizard;

class SetJvmCountTask implements Runnable
{
    final int jvmCount;
    final SearchProgressPage page;

    SetJvmCountTask(SearchProgressPage searchProgressPage, int jvmCount)
    {
        page = searchProgressPage;
        this.jvmCount = jvmCount;
    }

    @Override
    public void run()
    {
        page.countLabel.setText(String.valueOf(jvmCount));
    }
}

/*
 * Calls the wizard's advance() on the event thread once SearchThread's search has ended.
 */
package com.zendeno.frontend.jvmsearch;

class SearchFinishedTask implements Runnable
{
    final SearchThread searchThread;

    SearchFinishedTask(SearchThread searchThread)
    {
        this.searchThread = searchThread;
    }

    @Override
    public void run()
    {
        searchThread.wizard.advance();
    }
}

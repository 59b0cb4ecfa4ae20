package com.zendeno.frontend.jvmsearch;

import javax.swing.SwingUtilities;

/**
 * Runs the JVM search in the background and moves the wizard on when it ends, unless cancelled.
 */
class SearchThread extends Thread
{
    final JvmSearchWizard wizard;

    SearchThread(JvmSearchWizard wizard)
    {
        this.wizard = wizard;
        setName("JVM search");
        // Below normal priority (5) so the scan doesn't starve the UI.
        setPriority(3);
    }

    @Override
    public void run()
    {
        try
        {
            wizard.searchWorker.search();
        }
        finally
        {
            // Same lock as cancel(), so a cancel is either seen here or happens after the advance
            // is queued.
            synchronized (wizard)
            {
                // if the wizard was cancelled during the search it is
                // already hidden, so skip the advance()
                if (!wizard.cancelled) SwingUtilities.invokeLater(new SearchFinishedTask(this));
            }
        }
    }
}

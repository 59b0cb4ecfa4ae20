/*
 * Shows the current search directory on the event thread and caps the label's width to the page,
 * so long paths do not widen the layout.
 */
package com.zendeno.frontend.jvmsearch.wizard;

import java.awt.Dimension;

class SetDirectoryTask implements Runnable
{
    final String directory;
    final SearchProgressPage page;

    SetDirectoryTask(SearchProgressPage page, String directory)
    {
        this.page = page;
        this.directory = directory;
    }

    @Override
    public void run()
    {
        page.directoryLabel.setText(directory);

        Dimension size = page.directoryLabel.getPreferredSize();
        // A page 650 wide with the label at x 150 gives 650 - 150 - 30 = 470.
        size.width = page.getWidth() - page.directoryLabel.getX() - 30;
        page.directoryLabel.setPreferredSize(size);
        page.directoryLabel.setMaximumSize(size);
    }
}

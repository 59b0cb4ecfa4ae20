/*
 * Runnable that SelectedFileListener queues on the Swing event thread. It puts the computed file
 * into the chooser, rebuilds the export view's options panel for the chooser's current filter, and
 * then revalidates and repaints so the new options appear.
 */
package com.zendeno.frontend.export;

import java.io.File;

class FileSelectionUpdater implements Runnable {
    final File file;
    final SelectedFileListener listener;

    FileSelectionUpdater(SelectedFileListener listener, File file) {
        this.listener = listener;
        this.file = file;
    }

    @Override
    public void run() {
        listener.chooser.setSelectedFile(this.file);
        // The chooser's current file filter is cast to ReportFormat, so the chooser must only hold
        // filters of that type.
        this.listener.exportView.configurePanel(((ExportView) this.listener.exportView).optionsPanel, (ReportFormat) this.listener.chooser.getFileFilter());
        this.listener.chooser.revalidate();
        ((ExportView) this.listener.exportView).optionsPanel.revalidate();
        ((ExportView) this.listener.exportView).optionsPanel.repaint();
    }
}

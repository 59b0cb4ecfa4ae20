/*
 * Property listener for the export file chooser. On each change it asks the export view's
 * nextFreeFile for a file, then hands that file to a FileSelectionUpdater through invokeLater. The
 * chooser is therefore updated after the current property-change dispatch has finished.
 */
package com.zendeno.frontend.export;

import com.welneria.framework.gui.AppFileChooser;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.SwingUtilities;

class SelectedFileListener implements PropertyChangeListener {
    final AppFileChooser chooser;
    final ExportView exportView;

    SelectedFileListener(ExportView exportView, AppFileChooser appFileChooser) {
        this.exportView = exportView;
        this.chooser = appFileChooser;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        File selected = this.exportView.nextFreeFile(chooser);
        SwingUtilities.invokeLater(new FileSelectionUpdater(this, selected));
    }
}

/*
 * Selection dialog for tracking types: selectTrackingTypes shows it over the frame's window and
 * returns the chosen types, or null when the dialog was canceled. confirm refuses an empty
 * selection with a warning, so a confirmed result holds at least one type.
 */
package com.zendeno.frontend;

import com.zendeno.core.source.tracking.TrackingType;

import java.awt.Window;
import java.util.Collection;

import javax.swing.JOptionPane;

public class TrackingTypesDialog extends ItemSelectionDialog {
    public static Collection<TrackingType> selectTrackingTypes(Collection<TrackingType> beanInfos, FrontendFrame owner) {
        TrackingTypesDialog dialog = new TrackingTypesDialog(beanInfos, owner.getWindow());
        dialog.setVisible(true);

        // The selection is read from the dialog after setVisible returns.
        if (!dialog.isCanceled()) {
            return dialog.getSelectedItems();
        } else {
            return null;
        }
    }

    private TrackingTypesDialog(Collection<TrackingType> beanInfos, Window owner) {
        super(beanInfos, owner);
    }

    @Override
    protected String getDialogTitle() {
        return FrontendMessages.getMessage("activate.tracking.types.title");
    }

    @Override
    protected String getDetectedTypesLabel() {
        return FrontendMessages.getMessage("detected.tracking.types.label");
    }

    @Override
    protected int getPreferredHeight() {
        return 300;
    }

    @Override
    protected void confirm() {
        // An empty selection shows a warning and returns before super.confirm, so the dialog is
        // not confirmed.
        if (getSelectedItems().isEmpty()) {
            Resources.showMessage(this, FrontendMessages.getMessage("select.tracking.type.alert"), null, JOptionPane.WARNING_MESSAGE);
            return;
        }

        super.confirm();
    }
}

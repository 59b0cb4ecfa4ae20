package com.zendeno.frontend;

import com.zendeno.core.calltree.request.TrackingType;

import java.awt.Window;
import java.util.Collection;

import javax.swing.JOptionPane;

public class TrackingTypesDialog2 extends TrackingTypesDialog {
    /**
     * Returns the selected types, or null when isReady() is true after the modal dialog closes.
     */
    public static Collection<TrackingType> showDialog(Collection<TrackingType> detectedTypes, FrontendContext frontendContext) {
        TrackingTypesDialog2 dialog2 = new TrackingTypesDialog2(detectedTypes, frontendContext.getWindow());
        dialog2.setVisible(true);

        if (!dialog2.isReady()) {
            return dialog2.getSelectedTypes();
        } else {
            return null;
        }
    }

    private TrackingTypesDialog2(Collection<TrackingType> detectedTypes, Window owner) {
        super(detectedTypes, owner);
    }

    @Override
    protected String createTitle() {
        return FrontendMessages.getMessage("activate.tracking.types.title");
    }

    @Override
    protected String getCredentials() {
        return FrontendMessages.getMessage("detected.tracking.types.label");
    }

    @Override
    protected int getBaseHeight() {
        return 300;
    }

    @Override
    protected void applySize() {
        // An empty selection keeps the dialog open with a warning, so a non-null result from
        // showDialog is never empty.
        if (getSelectedTypes().size() == 0) {
            Dialogs.showMessage(this, FrontendMessages.getMessage("select.tracking.type.alert"), null, JOptionPane.WARNING_MESSAGE);
        } else {
            super.applySize();
        }
    }
}

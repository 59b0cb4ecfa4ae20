/*
 * Updates the selected-group label of an InspectionReport; it is posted to the event queue by
 * setSnapshot and reads selectedGroup when it runs, not when it is created.
 */
package com.zendeno.frontend.i.c.details;

class GroupLabelUpdater implements Runnable {

    final InspectionReport owner;

    GroupLabelUpdater(InspectionReport inspectionReport) {
        owner = inspectionReport;
    }

    @Override
    public void run() {
        // Shows the group name, or clears and hides the label when no group matched.
        if (owner.selectedGroup != null) {
            owner.selectedGroupLabel.setVisible(true);
            owner.selectedGroupLabel.setText(owner.selectedGroup);
        } else {
            owner.selectedGroupLabel.setText("");
            owner.selectedGroupLabel.setVisible(false);
        }
    }
}

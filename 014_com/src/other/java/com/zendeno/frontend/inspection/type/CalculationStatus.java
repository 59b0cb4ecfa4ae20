/*
 * Lists the states of an inspection calculation. Each state has a label, an optional description
 * and action icon, and a status icon. All icons are loaded through IconLoader when the enum is
 * initialized.
 */
package com.zendeno.frontend.inspection.type;

import com.zendeno.frontend.IconLoader;

import javax.swing.ImageIcon;

public enum CalculationStatus {
    NONE("Not calculated", "Calculate inspection and create a new object set",
        "status_working_16.png", "status_none_16.png"),
    WORKING("Calculating ...", null, null, "status_working_16.png"),
    CALCULATED("Calculated", "Show calculated results in a new object set",
        "goto_16.png", "status_ok_16.png");

    private String label;
    private String description;
    private ImageIcon actionIcon;
    private ImageIcon statusIcon;

    CalculationStatus(String label, String description,
                      String actionIconName, String statusIconName) {
        this.label = label;
        this.description = description;
        // WORKING passes null for the action icon name, so its actionIcon stays null. Its
        // description is also null, so both getters return null for that state.
        if (actionIconName != null) {
            this.actionIcon = IconLoader.load(actionIconName);
        }
        this.statusIcon = IconLoader.load(statusIconName);
    }

    public String getDescription() {
        return description;
    }

    public ImageIcon getActionIcon() {
        return actionIcon;
    }

    public ImageIcon getStatusIcon() {
        return statusIcon;
    }

    @Override
    public String toString() {
        return label;
    }
}

/*
 * Three states an inspection's calculation moves through, each with a label, an optional hint and
 * two icons: an action icon for what the user can do next and a status icon for the current state.
 * The icons are loaded once, when the enum is initialized.
 */
package com.zendeno.frontend.inspection;

import com.zendeno.frontend.GuiHelper;

import javax.swing.ImageIcon;

public enum InspectionStatus
{
    NONE("Not calculated", "Calculate inspection and create a new object set", "status_working_16.png", "status_none_16.png"),
    /**
     * WORKING has no hint and no action icon, so getHint and getActionIcon return null for it.
     */
    WORKING("Calculating ...", null, null, "status_working_16.png"),
    CALCULATED("Calculated", "Show calculated results in a new object set", "goto_16.png", "status_ok_16.png");

    private String label;
    private String hint;
    private ImageIcon actionIcon;
    private ImageIcon statusIcon;

    InspectionStatus(String label, String hint, String actionIconName, String statusIconName)
    {
        this.label = label;
        this.hint = hint;
        // A null name skips loading, so no icon lookup happens for WORKING's action icon, while
        // every status icon is loaded.
        if (actionIconName != null)
        {
            actionIcon = GuiHelper.loadIcon(actionIconName);
        }
        statusIcon = GuiHelper.loadIcon(statusIconName);
    }

    public String getHint()
    {
        return hint;
    }

    public ImageIcon getActionIcon()
    {
        return actionIcon;
    }

    public ImageIcon getStatusIcon()
    {
        return statusIcon;
    }

    @Override
    public String toString()
    {
        return label;
    }
}

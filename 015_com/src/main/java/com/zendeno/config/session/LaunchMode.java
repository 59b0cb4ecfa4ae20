/*
 * Names the two ways a session starts, attaching to a running JVM or launching a new one. It holds
 * a label, an icon path, a description and the label shown before that mode's session types.
 */
package com.zendeno.config.session;

// Defines the available session launch modes.
public enum LaunchMode {
    ATTACH("Attach", "attached_24.png", "Attach to an already running HotSpot JVM and profile it", "Attach type:"),
    /**
     * It does not implement XmlEnum; session types refer to it through their mode field.
     */
    LAUNCH("Launch", "launch_24.png", "Launch a new JVM and profile it", "Launch type:");;

    private String label;
    private String iconPath;
    private String description;
    private String modeLabel;

    LaunchMode(String label, String iconPath, String description, String modeLabel)
    {
        this.label = label;
        this.iconPath = iconPath;
        this.description = description;
        this.modeLabel = modeLabel;
    }

    /**
     * The label in front of the session types of this mode.
     */
    public String getModeLabel() {
        return this.modeLabel;
    }

    public String getDescription() {
        return this.description;
    }

    public String toString(){
        return this.label;
    }

    public String getIconPath() {
        return this.iconPath;
    }
}

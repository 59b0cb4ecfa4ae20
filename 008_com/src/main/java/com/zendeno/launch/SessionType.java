/*
 * Names the two ways a session starts, attaching to a running JVM or launching a new one, each
 * with a label returned by toString, an icon name and a description.
 */
package com.zendeno.launch;

public enum SessionType {
	
	ATTACH("Attach", "attached_24.png",	"Attach to an already running JVM and profile it"),
	LAUNCH("Launch", "launch_24.png",	"Launch a new JVM and profile it");
	
	private String label;
	private String icon;
	private String description;

	private SessionType(String label, String icon, String description) {
        this.label = label;
        this.icon = icon;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return label;
    }

    public String getIcon() {
        return icon;
    }
}

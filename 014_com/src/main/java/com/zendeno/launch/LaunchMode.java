/*
 * Attaching to a running JVM or launching a new one, each with a label, a 24 pixel icon and a
 * description; SessionType groups its constants by this value. Unlike its sibling enums it has no
 * XML value.
 */
package com.zendeno.launch;

public enum LaunchMode {

	ATTACH("Attach", "attached_24.png", "Attach to an already running Hotspot JVM and profile it"),
	LAUNCH("Launch", "launch_24.png", "Launch a new JVM and profile it");

	private String label;
	private String iconPath;
	private String description;

	LaunchMode(String label, String iconPath, String description) {
		this.label = label;
		this.iconPath = iconPath;
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public String toString() {
		return label;
	}

	public String getIconPath() {
		return iconPath;
	}
}

/*
 * Ways to bring changed profiling settings to the config file for the next run, each with an XML
 * value, a short label returned by toString and an HTML capable description.
 */
package com.zendeno.launch;

import com.welneria.framework.util.Labeled;
import com.welneria.framework.util.XmlEnum;

public enum SyncMode implements Labeled, XmlEnum {

	/**
	 * XML values do not follow declaration order, so stored settings must go through getXMLValue,
	 * not ordinals; SSH is declared second but stored as "4".
	 */
	MANUAL("1", "Manual synchronization",
            "After you change your profiling settings, "
            + "you have to copy the config file yourself "
            + "if you want the new settings to become active for the next profiling run."),
	SSH("4", "Copy with SSH to remote directory",
            "This mode is only available, if the session connects to a remote machine via SSH. "
            + "The config file is copied via SSH to the specified directory on the remote machine."),
	COPY("2", "Copy config file to directory",
            "When the profiling settings are changed, "
            + "the config file is copied to the specified directory on the local machine."),
	COMMAND("3", "Execute command",
            "Execute am arbitrary command when the profiling settings are changed. "
            + "For example you could invoke <tt>ssh</tt> to copy the config file to a remote computer."
            + "<p>No terminal window is shown during the execution. "
            + "If you have to show a terminal window on Windows, you can use</p>"
            + "<p><tt>cmd.exe /C \"start /WAIT cmd.exe /C [your command here]\"</tt></p>"
            + "<p>You can use the variable <tt>$CONFIG</tt> to <b>reference the local config file</b>.");

	private String xmlValue;
	private String label;
	private String description;

	SyncMode(String xmlValue, String label, String description) {
		this.xmlValue = xmlValue;
		this.label = label;
		this.description = description;
	}

	@Override
	public String getLabel() {
		return description;
	}

	public String getXMLValue() {
		return xmlValue;
	}

	/**
	 * Returns all four in declaration order: MANUAL, SSH, COPY, COMMAND.
	 */
	public SyncMode[] getValues() {
		return values();
	}

	public String toString() {
		return label;
	}

	public Enum[] getXMLEnums() {
		return getValues();
	}
}

/*
 * Lists how a profiling port on an SSH target is chosen: by discovering and attaching to a running
 * JVM, or by a manually given port. Each constant carries a short display name returned by
 * toString, a key written to XML, and an HTML description. getLabel returns that description
 * rather than the display name.
 */
package com.zendeno.ssh;

import com.welneria.framework.util.Labeled;
import com.welneria.framework.util.XmlEnum;

public enum ProfilingPortMode implements Labeled, XmlEnum {
	ATTACH("Discover running JVMs and attach to selected process", "attach", "In this mode, ZendeNo will detect the remote platform, download the appropriate agent libraries, upload them to <tt>$HOME/.zendeno10</tt> " +
			"and run <tt>jpenable</tt> on the remote machine in order to get a list of JVMs that can be profiled.<br>Discovery mode is available for Hotspot JVMs on Linux, macOS and Solaris."),
	MANUAL("Manually specify profiling port", "manual", "In this mode, the profiling agent <b>must already be loaded</b>, " +
			"it is listening on a specific port that you configured with an integration wizard or with the jpenable command line tool."),

	;

	private String displayName;
	private String xmlValue;
	private String description;

	ProfilingPortMode(String displayName, String xmlValue, String description) {
		this.displayName = displayName;
		this.xmlValue = xmlValue;
		this.description = description;
	}

	@Override
	public String getLabel() {
		return description;
	}

	@Override
	public String getXMLValue() {
		return xmlValue;
	}

	public ProfilingPortMode[] getValues() {
		return ProfilingPortMode.values();
	}

	@Override
	public String toString() {
		return displayName;
	}

	/**
	 * Gives the XmlEnum interface every constant, through getValues.
	 */
	@Override
	public Enum[] getXMLEnums() {
		return getValues();
	}
}

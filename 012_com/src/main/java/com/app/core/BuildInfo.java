/*
 * Holds a build name and version with no setters; the shared UNKNOWN instance, with null name and
 * version, marks that no build details are available.
 */
package com.app.core;

public class BuildInfo {

	public static BuildInfo UNKNOWN = new BuildInfo(true, null, null);

	private boolean unknown;

	private String name;

	private String version;

	public BuildInfo(String name, String version) {
		this(false, name, version);
	}

	/**
	 * Only this protected path can set the unknown flag; the public constructor always passes
	 * false.
	 */
	protected BuildInfo(boolean unknown, String name, String version) {
		this.unknown = unknown;
		this.name = name;
		this.version = version;
	}

	public boolean isUnknown() {
		return unknown;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}
}

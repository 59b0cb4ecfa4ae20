/*
 * Extends JvmInfo with detaching, load state, property lookup, access checks, and an optional user
 * and version.
 */
package com.zendeno.attach.process;

import com.zendeno.attach.JvmInfo;

import javax.annotation.Nullable;

public interface VmDescriptor extends JvmInfo {
	void detach();

	boolean isLoaded();

	String getProperty(String name);

	boolean isAccessible();

	@Nullable String getUser();

	@Nullable String getVersion();
}

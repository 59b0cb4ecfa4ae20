package com.zendeno.frontend;

import com.zendeno.session.registry.ArgumentBuilder;
import com.zendeno.session.registry.InterfaceRegistry;
import com.zendeno.session.registry.InterfaceType;
import com.zendeno.session.registry.ProfilingInterface;
import com.zendeno.session.registry.VendorEntry;
import com.zendeno.frontend.settings.ConfigException;
import com.zendeno.settings.SessionSettings;

/**
 * Resolves the registry entries for a JVM; construction fails with ConfigException when any of
 * them is missing, so the getters never return null.
 */
public class ProfilingSetup {
	private SessionSettings jvm;
	private InterfaceType vendor;
	private ArgumentBuilder mode;
	private ProfilingInterface profiling;

	public ProfilingSetup(SessionSettings jvm) throws ConfigException {
		this.jvm = jvm;
		resolveRegistry();
	}

	public SessionSettings getJvm() {
		return jvm;
	}

	public InterfaceType getVendor() {
		return vendor;
	}

	public ArgumentBuilder getMode() {
		return mode;
	}

	public ProfilingInterface getProfiling() {
		return profiling;
	}

	private void resolveRegistry() throws ConfigException {
		boolean isjre = jvm.isJre();
		InterfaceRegistry registry = InterfaceRegistry.getInstance();
		VendorEntry vendorentry = registry.findVendor(jvm.getVendorName());
		if (vendorentry == null)
			throw new ConfigException("Vendor could not be found in registry.");
		vendor = vendorentry.findVersion(jvm.getVersion());
		if (vendor == null)
			throw new ConfigException(
					"No version information for this vendor in registry.");
		// A fallback mode is tried only when no exact mode matches.
		mode = vendor.findMode(jvm, isjre);
		if (mode == null)
			mode = vendor.findFallbackMode(jvm, isjre);
		if (mode == null)
			throw new ConfigException("No JVM mode for this version found.");
		profiling = registry.findProfilingInterface(vendor, mode);
		if (profiling == null)
			throw new ConfigException(
					"Profiling interface could not be found in registry.");
		else
			return;
	}
}

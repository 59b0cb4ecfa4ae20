/*
 * Bundles a JVM configuration with its vendor version, JVM mode and profiling interface, all
 * looked up in VendorRegistry in one fixed chain during construction.
 */
package com.zendeno.frontend;

import com.zendeno.export.JreInstall;
import com.zendeno.frontend.session.ConfigurationException;
import com.zendeno.jvm.InterfaceDefinition;
import com.zendeno.jvm.JvmVersion;
import com.zendeno.jvm.ModeDefinition;
import com.zendeno.jvm.VendorDefinition;
import com.zendeno.jvm.VendorRegistry;

/**
 * Resolves the registry entries for a JVM; construction fails with ConfigurationException when any of
 * them is missing, so the getters never return null.
 */
public class ProfilingSetup {
	private JreInstall jvm;
	private JvmVersion vendor;
	private ModeDefinition mode;
	private InterfaceDefinition profiling;

	public ProfilingSetup(JreInstall jvm) throws ConfigurationException {
		this.jvm = jvm;
		resolveRegistry();
	}

	public JreInstall getJvm() {
		return jvm;
	}

	public JvmVersion getVendor() {
		return vendor;
	}

	public ModeDefinition getMode() {
		return mode;
	}

	public InterfaceDefinition getProfiling() {
		return profiling;
	}

	private void resolveRegistry() throws ConfigurationException {
		boolean isjre = jvm.isJre();
		VendorRegistry registry = VendorRegistry.getInstance();
		VendorDefinition vendorentry = registry.findVendor(jvm.getVendorId());
		if (vendorentry == null)
			throw new ConfigurationException("Vendor could not be found in registry.");
		// The version entry comes from findVersionOrPrevious with the configured version; a null
		// result ends the chain.
		vendor = vendorentry.findVersionOrPrevious(jvm.getVersion());
		if (vendor == null)
			throw new ConfigurationException(
					"No version information for this vendor in registry.");
		// findMode is tried first and resolveMode only when it returns null; both get the JRE
		// flag, and construction fails only if both return null.
		mode = vendor.findMode(jvm, isjre);
		if (mode == null)
			mode = vendor.resolveMode(jvm, isjre);
		if (mode == null)
			throw new ConfigurationException("No JVM mode for this version found.");
		// The interface depends on both the vendor version and the mode, so it is looked up last.
		profiling = registry.findInterface(vendor, mode);
		if (profiling == null)
			throw new ConfigurationException(
					"Profiling interface could not be found in registry.");
		else
			return;
	}
}

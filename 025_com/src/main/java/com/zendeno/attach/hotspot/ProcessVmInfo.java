/*
 * Describes a Windows process from native queries instead of performance data. The constructor
 * records bitness and can require that jvm.dll is loaded. It then asks ProcessInfoLookup for a
 * descriptor and copies its fields. If the lookup fails or returns null, it falls back to a
 * placeholder name and an agent-DLL check. Property, JMX and user queries always return null, and
 * isSupported is always false.
 */
package com.zendeno.attach.hotspot;

import com.zendeno.attach.VmDescriptor;
import com.zendeno.attach.ProcessInfoLookup;

import java.io.IOException;

class ProcessVmInfo extends BaseHotspotDescriptor {

	private final boolean loaded;
	private final boolean offline;
	private final boolean guiConnected;
	private final String protocol;
	private final int port;
	private final boolean is64Bit;

	public ProcessVmInfo(int pid, String displayName, boolean checkJvm) throws IOException, com.zendeno.attach.AttachFailedException {
		super(pid);

		is64Bit = NativeAttach.is64Bit(pid);
		// With checkJvm false, a process without jvm.dll is still described.
		if (checkJvm && !NativeAttach.isDllLoaded(pid, "jvm.dll")) {
			System.out.println("did not find jvm.dll");
			throw new com.zendeno.attach.AttachFailedException("process " + pid + " did not load jvm.dll");
		}

		VmDescriptor pd = null;
		try {
			pd = ProcessInfoLookup.lookup(pid, displayName);
		} catch (Exception e) {
		}

		if (pd != null) {
			super.displayName = pd.getDisplayName();
			loaded = pd.isLoaded();
			offline = pd.isOffline();
			guiConnected = pd.isGuiConnected();
			protocol = pd.getProtocol();
			port =  pd.getPort();
		} else {
			super.displayName = "<process information unavailable>";
			boolean agentLoaded = false;
			try {
				agentLoaded = NativeAttach.isDllLoaded(pid, "jprofilerti.dll");
			} catch (IOException e) {
				if (checkJvm) {
					throw e;
				}
			}
			loaded = agentLoaded;
			offline = false;
			guiConnected = false;
			protocol = null;
			// The fallback port is 0, not the -1 that PerfDataTarget uses for an absent port.
			port = 0;
		}
	}

	@Override
	public boolean is64Bit() {
		return is64Bit;
	}

	@Override
	public boolean isLoaded() {
		return loaded;
	}

	@Override
	public boolean isOffline() {
		return offline;
	}

	@Override
	public boolean isGuiConnected() {
		return guiConnected;
	}

	@Override
	public String getProtocol() {
		return protocol;
	}

	@Override
	public int getPort() {
		return port;
	}


	@Override
	public boolean isSupported() {
		return false;
	}

	@Override
	public String getProperty(String key) {
		return null;
	}

	@Override
	public String getJmxAddress() {
		return null;
	}

	@Override
	public String getUserName() {
		return null;
	}

	@Override
	public void printPerfData() {
	}

}

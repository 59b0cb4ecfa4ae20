/*
 * Describes a local VM whose performance data was read from its hsperfdata file. The constructor
 * derives the user name and temp root from the file path, loads the counter map once and rejects
 * VMs without the attach capability bit. It also picks a display name. Every getter reads from
 * that immutable map. The display name comes from system properties found in the JVM arguments,
 * then an existing exe4j module path, then the Java command, and finally "<unknown>".
 */
package com.zendeno.attach.hotspot;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class PerfDataTarget extends BaseHotspotDescriptor {
	private static final Collection<Pattern> DISPLAY_NAME_PATTERNS = compilePatterns("zendeno.displayName", "visualvm.display.name");
	private static final Pattern EXE4J_MODULE_PATTERN = Pattern.compile("-Dexe4j.moduleName=(.*)");
	private final Map<String, Object> perfData;
	private final String userName;

	public PerfDataTarget(File tmpDir, int pid) throws AttachException, UnsupportedVmException {
		super(pid);
		// For a path like /tmp/hsperfdata_build/1234, subDir is /tmp and userName is "build".
		File subDir = tmpDir.getParentFile().getParentFile();

		userName = tmpDir.getParentFile().getName().substring("hsperfdata_".length());
		perfData = PerfDataReader.readPerfData(subDir, userName, pid);

		checkCapabilities();

		String dn = findDisplayName();
		if (dn == null || dn.length() <= 0) {
			dn = getProperty("sun.rt.javaCommand");
		}
		// Blank names, including those made only of spaces, become "<unknown>"; other names are
		// stored trimmed.
		displayName = dn == null || dn.trim().isEmpty() ? "<unknown>" : dn.trim();
	}

	private void checkCapabilities() throws UnsupportedVmException {
		Object capabilities = perfData.get("sun.rt.jvmCapabilities");
		// A missing counter or a non-string value is treated as unsupported, as is a first
		// character other than '1'.
		if (!(capabilities instanceof String)) {
			throw new UnsupportedVmException();
		}
		String cs = (String) capabilities;
		boolean supported = cs.length() != 0 && cs.charAt(0) == '1';
		if (!supported) {
			throw new UnsupportedVmException();
		}
	}

	@Override
	public boolean isLoaded() {
		return getBoolean("zendeno.loaded");
	}

	@Override
	public boolean isOffline() {
		return getBoolean("zendeno.offline");
	}

	@Override
	public boolean isGuiConnected() {
		return getBoolean("zendeno.guiConnected");
	}

	@Override
	public String getProtocol() {
		Object protocol = perfData.get("zendeno.protocol");
		return protocol == null ? null : String.valueOf(protocol);
	}

	@Override
	public int getPort() {
		try {
			Object port = perfData.get("zendeno.port");
			// Both an absent value and a non-numeric one yield -1.
			return port == null ? -1 : Integer.parseInt(String.valueOf(port));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	@Override
	public void printPerfData() {
		for (Map.Entry<String, Object> entry : perfData.entrySet()) {
			System.err.println(entry.getKey() + '=' + entry.getValue());
		}
	}

	@Override
	public String getProperty(String key) {
		Object p = perfData.get(key);
		return p == null ? null : String.valueOf(p);
	}

	@Override
	public boolean is64Bit() {
		// JRockit VMs are judged by version, and SAP VMs by info string, which counts as 64-bit
		// when absent. Every other VM counts as 64-bit when its name contains "64".
		String vmName = getProperty("java.property.java.vm.name");
		if (vmName != null && vmName.contains("JRockit")) {
			String vmVersion = getProperty("java.property.java.vm.version");
			return vmVersion != null && vmVersion.contains("x86_64");
		} else if (vmName != null && vmName.startsWith("SAP")) {
			String vmInfo = getProperty("java.property.java.vm.info");
			return vmInfo == null || vmInfo.contains("amd64") || vmInfo.contains("x86_64");
		}

		return contains64(vmName);
	}

	@Override
	public boolean isSupported() {
		return true;
	}

	private static boolean contains64(String vmName) {
		if (vmName == null) {
			return false;
		}
		return vmName.contains("64");
	}

	@Override
	public String getJmxAddress() {
		return getProperty("sun.management.JMXConnectorServer.address");
	}

	/**
	 * A missing key becomes the string "null", so only a value reading "true" in any case gives
	 * true.
	 */
	private boolean getBoolean(String key) {
		return Boolean.parseBoolean(String.valueOf(perfData.get(key)));
	}

	@Override
	public String getUserName() {
		return userName;
	}

	public static class UnsupportedVmException extends Exception {
	}

	/**
	 * Each key gets a quoted-value pattern and then an unquoted one, in key order; the first match
	 * wins. The unquoted form needs a trailing space, so -Dvisualvm.display.name='My App' gives
	 * "My App".
	 */
	private static Collection<Pattern> compilePatterns(String... keys) {
		List<Pattern> res = new ArrayList<>();
		for (String key : keys) {
			res.add(Pattern.compile("-D" + key + "=[\"']([^\"']*)[\"']"));
			res.add(Pattern.compile("-D" + key + "=([^ ]*) "));
		}
		return Collections.unmodifiableCollection(res);
	}

	private String findDisplayName() {
		String vmArgs = getProperty("java.rt.vmArgs");
		if (vmArgs != null) {
			for (Pattern pattern : DISPLAY_NAME_PATTERNS) {
				Matcher matcher = pattern.matcher(vmArgs);
				if (matcher.find()) {
					return matcher.group(1);
				}
			}

			// the module name may contain spaces, so try shorter prefixes until an existing file is found
			Matcher matcher = EXE4J_MODULE_PATTERN.matcher(vmArgs);
			if (matcher.find()) {
				String name = matcher.group(1);
				int length = name.length();
				do {
					// With "/opt/my app/run -Xmx1g", the full string is tried first, then "/opt/my
					// app/run", then "/opt/my"; the loop stops when no earlier space remains.
					name = name.substring(0, length);
					if (new File(name).exists()) {
						return name;
					}
				} while ((length = name.lastIndexOf(' ', length - 1)) > -1);
			}
		}
		return null;
	}
}

/*
 * Keeps one status file per process id, named by the pid, so processes can be recorded, looked up
 * and merged into a list of attach targets. Each file holds three UTF-8 lines: the executable
 * path, the arguments and the time it was written in milliseconds. Every operation uses the
 * directory under the user's home first. Outside Windows and macOS, a per-user /tmp directory
 * serves as a fallback or a second source. Writes go through a temporary file that is renamed over
 * the target.
 */
package com.zendeno.attach.process;

import com.exe4j.runtime.util.FileUtil;
import com.zendeno.agent.a.EncodingUtil;
import com.zendeno.attach.VmProvider;
import com.zendeno.attach.VmDescriptor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VmDescriptorStore {

	private static final File USER_JFR_DIR = new File(System.getProperty("user.home"), ".zendeno14" + File.separator + "jfr");
	/**
	 * Null on Windows and macOS, which turns off every /tmp branch below.
	 */
	private static final File TMP_JFR_DIR = EncodingUtil.isWindows() || EncodingUtil.isMacOS() ? null : new File("/tmp/zendeno14_jfr_" + System.getProperty("user.name"));

	public static void writeStatus(int pid, String arguments, String executable) {
		// The /tmp copy is written only when writing under the home directory failed.
		if (!writeStatusFile(pid, arguments, executable, USER_JFR_DIR) && TMP_JFR_DIR != null) {
			writeStatusFile(pid, arguments, executable, TMP_JFR_DIR);
		}
	}

	public static void touchStatus(int pid) {
		// An existing file is left untouched, so a placeholder never replaces a full record.
		if (!ensureStatus(pid, USER_JFR_DIR) && TMP_JFR_DIR != null) {
			ensureStatus(pid, TMP_JFR_DIR);
		}
	}

	public static StatusFileEntry readStatus(int pid) {
		File file = statusFileFor(pid, USER_JFR_DIR);
		// A home file that exists but fails to parse does not fall through to /tmp; the result is
		// then null.
		if (!file.isFile() && TMP_JFR_DIR != null) {
			file = statusFileFor(pid, TMP_JFR_DIR);
		}
		if (file.isFile()) {
			StatusFileEntry sfe = parseStatus(file);
			if (sfe != null) {
				return sfe;
			}
		}
		return null;
	}

	public static void deleteStatus(int pid) {
		statusFileFor(pid, USER_JFR_DIR).delete();
		if (TMP_JFR_DIR != null) {
			statusFileFor(pid, TMP_JFR_DIR).delete();
		}
	}

	public static void mergeStatuses(List<VmDescriptor> vms) {
		Map<Integer, StatusFileEntry> statusMap = loadAllStatuses();

		for (VmDescriptor vm : vms) {
			// This uses remove, not get, so afterwards the map holds only pids that no listed VM
			// claimed. Of those, entries with a non-empty executable are appended, so the list
			// must be modifiable, and entries with an empty executable are deleted.
			StatusFileEntry entry = statusMap.remove(vm.getVmId());
			if (entry != null && vm instanceof VmInfo) {
				((VmInfo) vm).setAttachable(true);
			}
		}

		for (StatusFileEntry entry : statusMap.values()) {
			if (!entry.executablePath.isEmpty()) {
				vms.add(entry);
			} else {
				entry.file.delete();
			}
		}
	}

	private static Map<Integer,StatusFileEntry> loadAllStatuses() {
		Map<Integer, StatusFileEntry> statusMap = new HashMap<Integer, StatusFileEntry>();
		loadStatusDir(statusMap, USER_JFR_DIR);
		if (TMP_JFR_DIR != null) {
			// Loaded second, so for a pid present in both directories the /tmp entry replaces the
			// home one.
			loadStatusDir(statusMap, TMP_JFR_DIR);
		}
		return statusMap;
	}

	private static void loadStatusDir(Map<Integer, StatusFileEntry> statusMap, File directory) {
		File[] files = directory.listFiles();
		if (files != null) {
			for (File statusFile : files) {
				if (statusFile.isFile()) {
					StatusFileEntry sfe = parseStatus(statusFile);
					if (sfe != null) {
						statusMap.put(sfe.getVmId(), sfe);
					}
				}
			}
		}
	}

	private static StatusFileEntry parseStatus(File statusFile) {
		try {
			// A name that is not a decimal int, such as a leftover status123.tmp, throws here and
			// yields null.
			int pid = Integer.parseInt(statusFile.getName());
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(statusFile), "UTF-8"));
			try {
				String executable = br.readLine();
				String arguments = br.readLine();
				String startTime = br.readLine();

				if (executable != null && arguments != null && startTime != null) {
					// An empty executable marks a placeholder and skips the file check; a
					// non-empty path that no longer exists makes the record stale.
					if (executable.isEmpty() || new File(executable).isFile()) {
						// The third line is the write time; a non-numeric value throws and ends in
						// null.
						return new StatusFileEntry(statusFile, pid, arguments, executable, Long.parseLong(startTime));
					} else {
						// executable no longer exists
						statusFile.delete();
					}
				}

			} finally {
				br.close();
			}

		} catch (Exception e) {
			// ignore
		}
		return null;
	}

	private static boolean ensureStatus(int pid, File directory) {
		if (!directory.isDirectory()) {
			directory.mkdirs();
		}

		File statusFile = VmDescriptorStore.statusFileFor(pid, directory);
		if (statusFile.isFile()) {
			return true;
		} else {
			return writeAtomically("", "", statusFile);
		}
	}

	private static boolean writeStatusFile(int pid, String arguments, String executable, File directory) {
		if (!directory.isDirectory()) {
			directory.mkdirs();
		}

		File statusFile = VmDescriptorStore.statusFileFor(pid, directory);
		return writeAtomically(arguments, executable, statusFile);
	}

	private static boolean writeAtomically(String arguments, String executable, File statusFile) {
		try {
			File tmpFile = File.createTempFile("status", ".tmp", statusFile.getParentFile());
			try {
				PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(tmpFile), "UTF-8"));
				try {
					pw.println(executable == null ? "" : executable);
					pw.println(arguments);
					pw.println(System.currentTimeMillis());
				} finally {
					pw.close();
				}

				// The old file is deleted first because File.renameTo may fail onto an existing
				// destination; copying covers a rename that still fails.
				statusFile.delete();
				if (!tmpFile.renameTo(statusFile)) {
					FileUtil.copyFile(tmpFile, statusFile);
				}

			} finally {
				// After a successful rename the temporary file is gone, so nothing is scheduled;
				// only a temporary file that still exists and cannot be deleted is removed on
				// exit.
				if (!tmpFile.delete() && tmpFile.isFile()) {
					tmpFile.deleteOnExit();
				}
			}
			return true;

		} catch (Exception e) {
			// Failure is reported as false so callers can try the /tmp directory.
			e.printStackTrace();
			return false;
		}
	}

	private static File statusFileFor(int pid, File directory) {
		return new File(directory, String.valueOf(pid));
	}

	/**
	 * Target built from a status file. displayName holds the stored arguments line, and
	 * getDescription returns the executable path. It is always local and attachable.
	 */
	public static class StatusFileEntry implements ProcessTarget {
		private final File file;
		private final int pid;
		private final String displayName;
		private final String executablePath;
		private final long startTime;

		public StatusFileEntry(File file, int pid, String displayName, String executablePath, long startTime) {
			this.file = file;
			this.pid = pid;
			this.displayName = displayName;
			this.executablePath = executablePath;
			this.startTime = startTime;
		}

		public long getStartTime() {
			return startTime;
		}

		@Override
		public int getVmId() {
			return pid;
		}

		@Override
		public boolean isRemote() {
			return false;
		}

		@Override
		public String getDisplayName() {
			return displayName;
		}

		@Override
		public VmProvider.VmType getProcessType() {
			return VmProvider.VmType.HOTSPOT;
		}

		@Override
		public boolean isCurrentProcess() {
			return false;
		}

		@Override
		public boolean isLoaded() {
			return false;
		}

		@Override
		public boolean isDetachable() {
			return false;
		}

		@Override
		public String getHost() {
			return null;
		}

		@Override
		public int getPort() {
			return -1;
		}

		@Override
		public String getArguments() {
			return null;
		}

		@Override
		public String getDescription() {
			return executablePath;
		}

		@Override
		public boolean isAttachable() {
			return true;
		}

	}

}

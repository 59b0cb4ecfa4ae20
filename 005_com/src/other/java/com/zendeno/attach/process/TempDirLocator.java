/*
 * Finds local HotSpot JVMs by scanning hsperfdata_ directories, where each readable file named by
 * a decimal pid becomes an HsperfVmInfo, and passes attach requests to AttachFactory. listVms
 * scans the given or default directory, then each directory offered by TempFiles.visitTempDirs,
 * and marks the latter scans as privileged. Failures to read a pid's performance data are handled
 * by exception type.
 */
package com.zendeno.attach.process;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.a.EncodingUtil;
import com.zendeno.attach.hotspot.AttachException;
import com.zendeno.attach.AttachProvider;
import com.zendeno.attach.AttachSession;
import com.zendeno.attach.JvmInfo;
import com.zendeno.attach.elevated.TempFiles;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TempDirLocator extends AttachProvider {
	static final String PERF_DATA_PREFIX = "hsperfdata_";
	private static final Pattern PERF_DIR_PATTERN = Pattern.compile(PERF_DATA_PREFIX + "\\S*");
	private static final Pattern PID_DIR_PATTERN = Pattern.compile("^[0-9]+$");
	/**
	 * Computed through NativeAttach when this class initializes, which also runs the NativeAttach
	 * static initializer.
	 */
	private static final File DEFAULT_PERF_DIR = NativeAttach.getDefaultTempDir();

	public static final TempDirLocator INSTANCE = new TempDirLocator();

	private TempDirLocator() {
	}

	public AttachChannel createAttach(int pid, String altTempDir, boolean temporarilyUpload, boolean forcePosixAttach) throws IOException, AttachException {
		return AttachFactory.createAttach(pid, altTempDir, temporarilyUpload, forcePosixAttach);
	}

	@Override
	public synchronized List<JvmInfo> listVms(final String altTempDir, final SessionScope scope) {
		final List<JvmInfo> vms = collectVms(altTempDir, scope, false);
		TempFiles.visitTempDirs(new TempFiles.TempDirVisitor() {
			@Override
			public void visit(File tempDir) {
				vms.addAll(collectVms(tempDir.getAbsolutePath(), scope, true));
			}
		});
		return vms;
	}

	private List<JvmInfo> collectVms(String userDirLocation, SessionScope scope, boolean privileged) {
		// A null location selects the native default temporary directory.
		final File baseDir = userDirLocation == null ? DEFAULT_PERF_DIR : new File(userDirLocation);
		final List<JvmInfo> vms = new ArrayList<JvmInfo>();
		final int ourPid = AgentEnvironment.getPid();
		FilenameFilter fnf = pidDirFilter();
		File[] perfDirs = baseDir.listFiles(perfDataFilter());
		if (perfDirs != null) {
			for (File perfDir : perfDirs) {
				if (perfDir.isDirectory()) {
					File[] targetFiles = perfDir.listFiles(fnf);
					if (targetFiles != null) {
						for (File attachTargetFile : targetFiles) {
							if (attachTargetFile.isFile() && attachTargetFile.canRead()) {
								try {
									// The filter accepts any all-digit name, so a name too long
									// for an int, such as 99999999999, throws here and is skipped
									// by the empty catch below.
									int pid = Integer.parseInt(attachTargetFile.getName());
									if (pid != -1 && pid != ourPid) {
										try {
											vms.add(new HsperfVmInfo(attachTargetFile, pid, privileged));
										} catch (PerfDataException.MappingNotFoundException e) {
											// On Windows, unless only the current session is
											// wanted, a pid without a mapping is still listed when
											// all sessions are requested or its session id is
											// non-zero. Failures there print only when
											// zendeno.debugMonitorException is set.
											if (scope != SessionScope.CURRENT_SESSION_ONLY && EncodingUtil.isWindows()) {
												try {
													if (scope == SessionScope.ALL_SESSIONS || NativeAttach.winProcessIdToSessionId(pid) != 0) {
														vms.add(new BasicVmInfo(pid, userDirLocation, false));
													}
												} catch (Exception e2) {
													if (Boolean.getBoolean("zendeno.debugMonitorException")) {
														e.printStackTrace();
														e2.printStackTrace();
													}
												}
											} else if (userDirLocation == null || privileged) {
												e.printStackTrace();
											}
										} catch (HsperfVmInfo.UnsupportedVmException e) {
											// skipped silently
										} catch (PerfDataException.NotAttachedException e) {
											System.err.println(e.getMessage());
										} catch (PerfDataException.PerfDataTimeoutException e) {
											if (Boolean.getBoolean("zendeno.debugMonitorException")) {
												e.printStackTrace();
											}
										} catch (PerfDataException e) {
											e.printStackTrace();
										}
									}
								} catch (NumberFormatException e) {
								}
							}
						}
					}
				}
			}
		}
		return vms;
	}

	private static FilenameFilter pidDirFilter() {
		return new FilenameFilter() {
			// Each filter owns one Matcher that is reset for every name, and a new filter is built
			// for every scan.
			final Matcher matcher = PID_DIR_PATTERN.matcher("");

			@Override
			public boolean accept(File dir, String name) {
				matcher.reset(name);
				return matcher.matches();
			}
		};
	}

	private static FilenameFilter perfDataFilter() {
		return new FilenameFilter() {
			final Matcher matcher = PERF_DIR_PATTERN.matcher("");

			@Override
			public boolean accept(File dir, String name) {
				matcher.reset(name);
				// lookingAt anchors only at the start, and \S* may match nothing, so every name
				// beginning with hsperfdata_ is accepted.
				return matcher.lookingAt();
			}
		};
	}

	public static File getDefaultPerfDir() {
		return DEFAULT_PERF_DIR;
	}

	public VmDescriptor findVm(int vmId) throws IOException, AttachException {
		// Only on Windows is a target built from a bare pid; elsewhere, and for -1 or our own pid,
		// the result is null.
		if (!EncodingUtil.isWindows()) {
			return null;
		}
		int ourPid = AgentEnvironment.getPid();
		try {
			if (vmId == -1 || vmId == ourPid) {
				return null;
			}
			return new BasicVmInfo(vmId, null, true);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	public AttachSession attach(int pid, String customDirectory, boolean useAlternatePipeDir, boolean useProcessAttach) throws IOException, AttachException {
		// Parameters map by position: customDirectory to altTempDir, useAlternatePipeDir to
		// temporarilyUpload, and useProcessAttach to forcePosixAttach.
		return createAttach(pid, customDirectory, useAlternatePipeDir, useProcessAttach);
	}

}

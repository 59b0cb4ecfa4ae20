/*
 * Chooses the attach implementation for the running operating system. It also holds process-wide
 * static settings: two configurable directories and an optional listener that NativeAttach fires
 * while its class initializes.
 */
package com.zendeno.attach.process;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.attach.hotspot.AttachException;

import java.io.File;
import java.io.IOException;

public class AttachFactory {

	public static final String DEBUG_PROPERTY = "zendeno.externalAttachDebug";
	public static final boolean DEBUG_ENABLED = Boolean.getBoolean(DEBUG_PROPERTY);

	/**
	 * Checks Windows, then Linux, then macOS or FreeBSD, and otherwise falls back to the generic
	 * socket attach; altTempDir is used only on macOS and FreeBSD, and the two flags only on
	 * Linux.
	 */
	public static AttachChannel createAttach(int pid, String altTempDir, boolean temporarilyUpload, boolean forcePosixAttach) throws IOException, AttachException {
		if (AgentEnvironment.isWindows()) {
			return new WindowsAttach(pid);
		} else if (AgentEnvironment.isLinux()) {
			return new PosixAttach(pid, temporarilyUpload, forcePosixAttach);
		} else if (AgentEnvironment.isMacOS() || AgentEnvironment.isFreeBSD()) {
			File dir = altTempDir == null ? null : new File(altTempDir);
			return new FileBasedAttach(pid, dir);
		}
		return new SocketAttach(pid);
	}

	private static File primaryDir;
	private static File secondaryDir;
	private static CleanupListener cleanupListener;

	public static void configure(File dir1, File dir2, CleanupListener cleanupListener) {
		primaryDir = dir1;
		secondaryDir = dir2;
		AttachFactory.cleanupListener = cleanupListener;
	}

	/**
	 * Both directories stay null until configure is called.
	 */
	public static File getDir(boolean alternativeDir) {
		return alternativeDir ? secondaryDir : primaryDir;
	}

	public static void notifyCleanup() {
		if (cleanupListener != null) {
			cleanupListener.onCleanup();
		}
	}

	public interface CleanupListener {
		void onCleanup();
	}

}

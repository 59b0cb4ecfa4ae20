/*
 * Java entry points to native attach code for Windows process handles and named pipes, POSIX
 * signals, permission checks and sockets, BSD attach files and the default temporary directory.
 * Public wrappers turn strings and files into byte arrays with EncodingUtil before each native
 * call and turn failure codes into IOExceptions. Windows calls that open or inspect another
 * process pass their IOException through wrapAccessDenied, so permission failures surface as
 * AccessDeniedException. The native methods are registered in the static initializer, which first
 * lets the AttachFactory cleanup listener run.
 */
package com.zendeno.attach.process;

import com.zendeno.agent.NativeAgentMethods;
import com.zendeno.agent.a.EncodingUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

public class NativeAttach {
	static {
		// Any Throwable is only printed, so a failure here does not stop the class from
		// initializing.
		try {
			AttachFactory.notifyCleanup();
			NativeAgentMethods.register(NativeAttach.class, 15);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public static native ByteBuffer attachMonitored0(byte[] mainDll, byte[] libraryName, int options, ByteBuffer machine);

	public static ByteBuffer attachMonitored(File mainDll, String libraryName, int options, ByteBuffer machine) {
		return attachMonitored0(EncodingUtil.toBytes(mainDll, true), EncodingUtil.toBytes(libraryName, true), options, machine);
	}

	public static native void detachMonitored0(ByteBuffer machine);

	public static native void winCloseHandle(long handle);

	public static native boolean winConnectPipe(long handle);

	public static native byte[] winGetCode();

	private static native long winOpenProcess0(int pid) throws IOException;

	private static native long winCreatePipe0(byte[] name);

	private static native int winReadPipe0(long handle, byte[] buffer, int offset, int length);

	private static native byte[] winGetData0(byte[] libraryName, byte[][] argumentsPerCall);

	private static native int winEnqueue0(long handle, byte[] code, byte[] data);

	private static native boolean winIs64Bit0(int pidHint, long hProcess) throws IOException;

	private static native String winGetDllPath0(int pid, byte[] libraryName) throws IOException;

	private static native int winProcessIdToSessionId0(int pid) throws IOException;

	public static int winProcessIdToSessionId(int pid) throws IOException {
		try {
			return winProcessIdToSessionId0(pid);
		} catch (IOException e) {
			throw wrapAccessDenied(e);
		}
	}

	public static long winOpenProcess(int pid) throws IOException {
		try {
			return winOpenProcess0(pid);
		} catch (IOException e) {
			throw wrapAccessDenied(e);
		}
	}

	/**
	 * Matches on the message text: only a message containing "access denied" becomes an
	 * AccessDeniedException. Anything else, including an exception with a null message, is
	 * returned unchanged for the caller to throw.
	 */
	private static IOException wrapAccessDenied(IOException e) {
		if (e.getMessage() != null && e.getMessage().contains("access denied")) {
			return new AccessDeniedException(e.getMessage());
		}
		return e;
	}

	/**
	 * The native method takes the pid hint first and the handle second; isProcess64Bit below
	 * passes a zero handle together with the pid.
	 */
	public static boolean winIs64Bit(long handle, int hintPid) throws IOException {
		try {
			return winIs64Bit0(hintPid, handle);
		} catch (IOException e) {
			throw wrapAccessDenied(e);
		}
	}

	public static boolean isProcess64Bit(int pid) throws IOException {
		try {
			return winIs64Bit0(pid, 0);
		} catch (IOException e) {
			throw wrapAccessDenied(e);
		}
	}

	public static String winGetDllPath(int pid, String suffix) throws IOException {
		try {
			return winGetDllPath0(pid, EncodingUtil.toBytes(suffix, false));
		} catch (IOException e) {
			throw wrapAccessDenied(e);
		}
	}

	public static int winReadPipe(long handle, byte[] buffer, int offset, int length) throws IOException {
		int bytesRead = winReadPipe0(handle, buffer, offset, length);
		// Only values below -1 count as errors; -1 and non-negative byte counts are returned to
		// the caller unchanged.
		if (bytesRead < -1) {
			throw new IOException("could not read pipe");
		}
		return bytesRead;
	}

	public static byte[] winGetData(String libraryName, String[] argumentsPerCall) {
		return winGetData0(EncodingUtil.toBytes(libraryName, false), EncodingUtil.toBytes(argumentsPerCall, false));
	}

	public static void winEnqueue(long handle, byte[] code, byte[] data) throws IOException {
		int result = winEnqueue0(handle, code, data);
		// Any non-zero native result fails, and the code is kept in the message.
		if (result != 0) {
			throw new IOException("could not enqueue command (code " + result + ")");
		}
	}

	public static long winCreatePipe(String pipeName) {
		return winCreatePipe0(EncodingUtil.toBytes(pipeName, false));
	}

	private static native boolean posixSendQuitTo0(int pid);

	private static native int posixCheckPermissions0(byte[] processDir);

	private static native int posixConnectSocket0(int pid, int socketcounter, byte[] str);

	public static native boolean posixClose(int fd);

	public static native int posixReadSocket(int fd, byte[] buffer, int offset, int length);

	public static native boolean posixWriteSocket(int fd, byte[] buffer, int offset, int length);

	public static void posixSendQuit(int pid) throws IOException {
		if (!posixSendQuitTo0(pid)) {
			throw new IOException("could not send quit to " + pid);
		}
	}

	public static void posixCheckPermissions(String processDir) throws IOException {
		// Existence is checked in Java first, so a missing directory gives FileNotFoundException
		// rather than a native error code.
		if (!new File(processDir).exists()) {
			throw new FileNotFoundException("not found: " + processDir);
		}
		int error = posixCheckPermissions0(EncodingUtil.toBytes(processDir, false));
		// -2 and -3 are reported as UID and GID mismatches; any other non-zero value becomes a
		// generic permission error carrying its code.
		if (error == -2) {
			throwPermissionError("UID");
		} else if (error == -3) {
			throwPermissionError("GID");
		} else if (error != 0) {
			throw new IOException("Permission error " + error);
		}
	}

	private static void throwPermissionError(String idName) throws IOException {
		throw new IOException("Permission error: " + idName + " of process to attach to does not match current " + idName + ". Attaching as root user would be possible.");
	}

	public static int posixConnectSocket(int pid, int socketcounter, String tmpfile) {
		return posixConnectSocket0(pid, socketcounter, EncodingUtil.toBytes(tmpfile, false));
	}

	private static native boolean bsdCreateAttachFile0(byte[] path);

	public static boolean createBsdAttachFile(File file) {
		return bsdCreateAttachFile0(EncodingUtil.toBytes(file, false));
	}

	private static native byte[] getDefaultTempDir0();

	public static File getDefaultTempDir() {
		return new File(EncodingUtil.fromBytes(getDefaultTempDir0()));
	}
}

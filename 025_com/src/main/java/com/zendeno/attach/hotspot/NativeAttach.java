/*
 * JNI bridge to the native attach helpers for each platform family: Windows processes and pipes,
 * POSIX sockets and quit signals, the BSD attach file and Solaris doors. Public wrappers convert
 * strings and files to bytes through EncodingUtil and turn native failure codes into IOExceptions.
 * Windows errors whose message contains "access denied" become AttachAccessDeniedException. The
 * static initializer runs first on any use of the class.
 */
package com.zendeno.attach.hotspot;

import com.zendeno.agent.NativeAgentMethods;
import com.zendeno.agent.a.EncodingUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

public class NativeAttach {
    static {
        try {
            // The AttachFactory callback runs before NativeAgentMethods.register. Any Throwable
            // from either is printed, so class initialization itself never fails.
            AttachFactory.fireCallback();
            NativeAgentMethods.register(NativeAttach.class, 15);
        }

        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static native ByteBuffer attachMonitored0(byte[] tempDir, byte[] shm, int vmId, ByteBuffer port);
    public static native void detachMonitored0(ByteBuffer port);
    private static native byte[] getDefaultTempDir0();

    public static ByteBuffer attachMonitored(File tempDir, String share, int pid, ByteBuffer port) {
        // Both path and share name are converted with the flag set to true, unlike the other
        // wrappers, which pass false.
        return attachMonitored0(EncodingUtil.toBytes(tempDir, true), EncodingUtil.toBytes(share, true), pid, port);
    }

    public static File getDefaultTempDir() {
        return new File(EncodingUtil.fromBytes(getDefaultTempDir0()));
    }

    public static native void winCloseHandle(long handle);
    public static native boolean winConnectPipe(long handle);
    public static native byte[] winGetCode();
    private static native long winOpenProcess0(int pid) throws IOException;
    private static native long winCreatePipe0(byte[] name);
    private static native int winReadPipe0(long handle, byte[] buffer, int pos, int len);
    private static native byte[] winGetData0(byte[] pipeName, byte[][] commandAndArguments);
    private static native int winEnqueue0(long loadHandle, byte[] command, byte[] arg);
    private static native boolean winIs64Bit0(int pid, long process) throws IOException;
    private static native boolean winIsDllLoaded0(int pid, byte[] dllName) throws IOException;
    private static native int winProcessIdToSessionId0(int pid) throws IOException;

    public static int getSessionId(int pid) throws IOException {
        try {
            return winProcessIdToSessionId0(pid);
        }

        catch (IOException e) {
            throw translate(e);
        }
    }

    public static long openProcess(int pid) throws IOException {
        try {
            return winOpenProcess0(pid);
        }

        catch (IOException e) {
            throw translate(e);
        }
    }

    private static IOException translate(IOException e) {
        // The match is a case-sensitive substring test. For example, "access denied (5)" becomes
        // AttachAccessDeniedException with the same message, while a null or other message returns
        // the original exception unchanged.
        if (e.getMessage() != null && e.getMessage().contains("access denied")) {
            return new AttachAccessDeniedException(e.getMessage());
        }

        return e;
    }

    public static boolean is64Bit(long processHandle, int pid) throws IOException {
        try {
            return winIs64Bit0(pid, processHandle);
        }

        catch (IOException e) {
            throw translate(e);
        }
    }

    public static boolean is64Bit(int pid) throws IOException {
        try {
            return winIs64Bit0(pid, 0);
        }

        catch (IOException e) {
            throw translate(e);
        }
    }

    public static boolean isDllLoaded(int pid, String dllName) throws IOException {
        try {
            return winIsDllLoaded0(pid, EncodingUtil.toBytes(dllName, false));
        }

        catch (IOException e) {
            throw translate(e);
        }
    }

    public static int readPipe(long handle, byte[] buffer, int pos, int len) throws IOException {
        // Native results below -1 become an IOException, and -1 or higher is returned unchanged
        // for the caller to interpret.
        int read = winReadPipe0(handle, buffer, pos, len);
        if (read < -1) {
            throw new IOException("could not read pipe");
        }

        return read;
    }

    public static byte[] getData(String pipe, String[] commandAndArguments) {
        return winGetData0(EncodingUtil.toBytes(pipe, false), EncodingUtil.toBytesArray(commandAndArguments, false));
    }

    public static void enqueue(long loadHandle, byte[] command, byte[] str2) throws IOException {
        int result = winEnqueue0(loadHandle, command, str2);
        // Any nonzero native result fails, with the code included in the message.
        if (result != 0) {
            throw new IOException("could not enqueue command (code " + result + ")");
        }
    }

    public static long createPipe(String pipeName) {
        return winCreatePipe0(EncodingUtil.toBytes(pipeName, false));
    }

    private static native boolean posixSendQuitTo0(int pid);
    private static native int posixCheckPermissions0(byte[] path);
    private static native int posixConnectSocket0(int pid, int nsPid, byte[] path);
    public static native boolean posixClose(int socket);
    public static native int posixReadSocket(int socket, byte[] buffer, int pos, int len);
    public static native boolean posixWriteSocket(int socket, byte[] buffer, int pos, int len);

    public static void sendQuit(int pid) throws IOException {
        // A false return from the native call is reported as an IOException naming the pid.
        if (!posixSendQuitTo0(pid)) {
            throw new IOException("could not send quit to " + pid);
        }
    }

    public static void checkPermissions(String path) throws IOException {
        // Existence is checked in Java first, so a missing path gives FileNotFoundException rather
        // than a native error code. A nonzero native code is reported in the message.
        if (!new File(path).exists()) {
            throw new FileNotFoundException("not found: " + path);
        }

        int permissionError = posixCheckPermissions0(EncodingUtil.toBytes(path, false));
        if (permissionError != 0) {
            throw new IOException("permission error " + permissionError);
        }
    }

    public static int connectSocket(int pid, int nsPid, String path) {
        // No error translation happens here; the raw native result is returned for the caller to
        // check.
        return posixConnectSocket0(pid, nsPid, EncodingUtil.toBytes(path, false));
    }

    private static native boolean bsdCreateAttachFile0(byte[] attachFile);

    public static boolean createAttachFile(File attachFile) {
        return bsdCreateAttachFile0(EncodingUtil.toBytes(attachFile, false));
    }

    private static native int solarisOpenDoor0(byte[] doorFile);
    public static native int solarisEnqueue0(int door, byte[] command);

    public static int openDoor(String doorFile) throws IOException {
        int result = solarisOpenDoor0(EncodingUtil.toBytes(doorFile, false));
        // Negative results other than -2 throw. For example, -1 throws, while -2 and any
        // non-negative value are returned to the caller.
        if (result < 0 && result != -2) {
            throw new IOException("could not open door " + doorFile + ", " + result);
        }

        return result;
    }
}

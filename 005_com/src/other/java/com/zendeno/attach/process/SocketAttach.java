/*
 * Attaches to a VM through a socket file named .java_pid plus a pid. The constructor resolves a
 * pid pair and runs connect, which creates a .attach_pid marker file and signals the process until
 * the socket file appears. It then checks the socket by opening and closing a connection. Each
 * command opens a new connection, writes a version and four null-terminated arguments, and returns
 * a stream positioned after the result code.
 */
package com.zendeno.attach.process;

import com.zendeno.attach.AgentLaunchException;
import com.zendeno.attach.hotspot.AttachException;
import com.zendeno.attach.elevated.FilePermissions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

class SocketAttach extends AttachChannel {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    protected static final String tmpDir = NativeAttach.tempDir().getAbsolutePath();
    private static final String PROTOCOL_VERSION_ARG = "1";
    private static final int PROTOCOL_MISMATCH_CODE = 101;

    /**
     * Volatile so that detach is seen by executeCommand without locking; null marks the channel as
     * detached.
     */
    private volatile String socketPath;
    protected final String targetDir;
    protected int namespacePid = -1;
    protected int namespaceTid = -1;

    public SocketAttach(int pid) throws AttachException, IOException {
        this(pid, null, false, false);
    }

    protected SocketAttach(int pid, File targetDirFile, boolean elevated, boolean sudo) throws AttachException,
            IOException {
        super(pid, sudo);
        if (targetDirFile == null) {
            this.targetDir = tmpDir;
        } else {
            targetDir = targetDirFile.getAbsolutePath();
        }
        // The resolved pid becomes the pair's second field, which names the marker file.
        int namespacePid = resolveNamespacePid(pid);
        PidPair pidPair = new PidPair(pid, namespacePid);
        connect(pidPair, elevated);
        NativeAttach.checkSocket(socketPath);
        // A probe connection is opened and closed at once, so construction fails if the socket
        // does not accept.
        if (!NativeAttach.posixClose(connectSocket())) {
            throw new IOException("could not close socket");
        }
    }

    protected void connect(PidPair pidPair, boolean elevated)
            throws IOException, AttachException {
        File path = getAttachFile(pidPair);
        socketPath = path.getPath();
        // An existing socket file means the VM is already listening, so no marker or signal is
        // needed.
        if (path.exists()) {
            return;
        }
        File markerFile = createMarkerFile(pidPair);
        if (!isHostNamespace()) {
            markerFile = markerFile.getCanonicalFile();
        }
        try {
            // Sleeps grow by 100 ms each round, so waited runs 100, 300, 600, 1000 and so on. Once
            // past half of TIMEOUT_MS, the process is signalled again each round until the file
            // appears or TIMEOUT_MS is exceeded.
            NativeAttach.signalProcess(pidPair.pid);
            long waited = 0;
            long ms = 0;
            do {
                ms += 100;
                try {
                    Thread.sleep(ms);
                } catch (InterruptedException e) {
                    // ignore
                }
                waited += ms;
                if (waited > TIMEOUT_MS / 2 && !path.exists()) {
                    NativeAttach.signalProcess(pidPair.pid);
                }
            } while (waited <= TIMEOUT_MS && !path.exists());
            if (!path.exists()) {
                throw new AttachException("could not open socket " + socketPath);
            }
        } finally {
            // The marker is removed whether or not the socket appeared.
            markerFile.delete();
        }
    }

    protected int resolveNamespacePid(int pid) throws AttachException {
        return pid;
    }

    protected File getAttachFile(PidPair pidPair) {
        return new File(targetDir, ".java_pid" + pidPair.pid);
    }

    @Override
    public synchronized void detach() throws IOException {
        if (socketPath != null) {
            socketPath = null;
        }
    }

    @Override
    protected InputStream executeCommand(String... args) throws AgentLaunchException, IOException {
        if (socketPath == null) {
            throw new IOException("already detached");
        }
        int socket = connectSocket();
        IOException ioException = null;
        try {
            writeString(socket, PROTOCOL_VERSION_ARG);
            // Exactly four arguments follow the version, and missing or null ones are sent empty,
            // so {"load","x"} is sent as 1, load, x, empty, empty, each ending in a zero byte.
            for (int i = 0; i < 4; i++) {
                if (i < args.length && args[i] != null) {
                    writeString(socket, args[i]);
                } else {
                    writeString(socket, "");
                }
            }
        } catch (IOException e) {
            // A write error is held back so the VM's response can still be read; it is only thrown
            // if reading the result code also fails.
            ioException = e;
        }

        return readResponse(socket, ioException, args);
    }

    static SocketStream readResponse(int socket, IOException ioException, String[] args)
            throws IOException, AgentLaunchException {
        SocketStream stream = new SocketStream(socket);
        int resultCode;
        try {
            resultCode = readResultCode(stream);
        } catch (IOException e) {
            stream.close();
            if (ioException != null) {
                throw ioException;
            } else {
                throw e;
            }
        }
        if (resultCode != 0) {
            String message = readMessage(stream);
            stream.close();
            // The stream is already closed on both error paths. Code 101 is reported as a protocol
            // mismatch, and other codes go to handleError with the message.
            if (resultCode == PROTOCOL_MISMATCH_CODE) {
                throw new IOException("Protocol mismatch with target VM");
            }
            handleError(message, args);
        }
        return stream;
    }

    private int connectSocket() throws IOException {
        int socket = NativeAttach.openSocket(namespacePid, namespaceTid, socketPath);
        if (socket < 0) {
            throw new IOException("could not connect to socket " + socket);
        }
        return socket;
    }

    private void writeString(int socket, String s) throws IOException {
        // An empty string writes only the zero terminator.
        if (!s.isEmpty() && !NativeAttach.posixWriteSocket(socket, s.getBytes(UTF8), 0, s.getBytes(UTF8).length)) {
            throw new IOException();
        }
        if (!NativeAttach.posixWriteSocket(socket, new byte[1], 0, 1)) {
            throw new IOException();
        }
    }

    static class SocketStream extends AttachInputStream {
        private int socket;

        public SocketStream(int socket) {
            this.socket = socket;
        }

        @Override
        protected int readChunk(byte[] buf, int off, int len) throws IOException {
            int read = NativeAttach.posixReadSocket(socket, buf, off, len);
            if (read < -1) {
                throw new IOException();
            }
            return read;
        }

        @Override
        public synchronized void close() throws IOException {
            // The field is cleared before closing, so a second close does nothing even if the
            // first one failed.
            if (socket != -1) {
                int socketTmp = socket;
                socket = -1;
                if (!NativeAttach.posixClose(socketTmp)) {
                    throw new IOException();
                }
            }
        }
    }

    public static class PidPair {
        public final int pid;
        public final int hostPid;

        public PidPair(int pid, int hostPid) {
            this.pid = pid;
            this.hostPid = hostPid;
        }
    }

    protected File createMarkerFile(PidPair pidPair) throws IOException {
        // When namespace ids are set, the marker gets mode 0644 applied for those ids.
        File file = createMarkerFileIn(pidPair, targetDir);
        if (namespacePid != -1) {
            FilePermissions.setPermissions(file, 0644, namespacePid, namespaceTid);
        }
        return file;
    }

    private File createMarkerFileIn(PidPair pidPair, String targetDir) throws IOException {
        String attachMarker = ".attach_pid" + pidPair.hostPid;
        // The marker is first tried in the target's working directory through /proc, for example
        // /proc/1234/cwd/.attach_pid1234. If that fails, it goes to targetDir, directly or through
        // /proc/<pid>/root depending on the pids and isHostNamespace.
        File attachFile = new File("/proc/" + pidPair.pid + "/cwd/" + attachMarker);
        try {
            attachFile.createNewFile();
        } catch (IOException e) {
            String targetDirPath;
            if (pidPair.pid == pidPair.hostPid && !isHostNamespace()) {
                targetDirPath = targetDir;
            } else {
                targetDirPath = "/proc/" + pidPair.pid + "/root/" + targetDir;
            }
            attachFile = new File(targetDirPath, attachMarker);
            attachFile.createNewFile();
        }
        return attachFile;
    }
}

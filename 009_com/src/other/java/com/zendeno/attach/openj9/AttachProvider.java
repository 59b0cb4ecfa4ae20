/*
 * Finds OpenJ9 VMs by scanning the per-VM subdirectories of a shared attach directory, and opens
 * connections to them. list scans the default location and each temp folder TempPathResolver
 * reports. For each location, listInstances holds the directory's controller lock while it reads
 * descriptors and deletes those of dead processes owned by the current user, then adds
 * SessionLookup data to the survivors. attach calls connect, which holds a separate attach lock
 * while it writes a reply file holding a random token and a listening port, locks the other VMs'
 * notification sync files, raises a semaphore to wake the targets and accepts the target's socket.
 * attach then checks the target's java.version against minimum releases.
 */
package com.zendeno.attach.openj9;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.attach.AgentNotSupportedException;
import com.zendeno.attach.SessionInfo;
import com.zendeno.attach.SessionLookup;
import com.zendeno.attach.elevated.FileOwnership;
import com.zendeno.attach.elevated.TempPathResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileLock;
import java.nio.channels.FileLockInterruptionException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Attaches to OpenJ9 virtual machines through the attach directory.
 */
public class AttachProvider extends com.zendeno.attach.AttachProvider {

    /**
     * Shared instance; the private constructor prevents others.
     */
    public static AttachProvider INSTANCE = new AttachProvider();

    // client side timeout
    private static final int attachTimeout = Integer.getInteger("zendeno.openJ9Timeout", 20_000);

    private static final String attachDirectoryProperty = "com.ibm.tools.attach.directory";
    // minimum supported versions
    private static final int MIN_JAVA8_UPDATE = 232;
    /**
     * A java 11 release passes only as 11.0.x with x at least this value, e.g. 11.0.11 passes and
     * 11.0.10 fails.
     */
    private static final int MIN_JAVA11_UPDATE = 11;
    /**
     * Majors 12 to 16 fail; any major of 17 or more passes with no further check.
     */
    private static final int MIN_JAVA17_MAJOR = 17;

    private AttachProvider() {
    }

    @Override
    public List<com.zendeno.attach.VmDescriptor> list(String localAddress, SessionScope scope) {
        // VMs from the given or default address come first, then those of each extra temp folder,
        // marked with newTempFolder true so that connect later derives the directory from the vm
        // id.
        List<com.zendeno.attach.VmDescriptor> result = new ArrayList<com.zendeno.attach.VmDescriptor>(listSafely(localAddress, false));
        TempPathResolver.forEachTempDir(path -> result.addAll(listSafely(path.getAbsolutePath(), true)));
        return result;
    }

    /**
     * A failure in one location yields an empty list, so the other locations are still scanned; an
     * interrupted lock wait is dropped silently and other I/O errors are printed.
     */
    private List<com.zendeno.attach.VmDescriptor> listSafely(String localAddress, boolean newTempFolder) {
        try {
            return listInstances(localAddress, newTempFolder);
        } catch (FileLockInterruptionException e) {
            // ignore
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Collections.emptyList();
    }

    private synchronized List<com.zendeno.attach.VmDescriptor> listInstances(String localAddress, boolean newTempFolder) throws IOException {
        List<com.zendeno.attach.VmDescriptor> instances = new ArrayList<com.zendeno.attach.VmDescriptor>();
        File attachDirectory = getAttachDirectory(localAddress);
        // A missing attach directory just means no VMs at that location.
        if (!attachDirectory.isDirectory()) {
            return instances;
        }

        File masterLockFile = new File(attachDirectory, "_controller");
        File legacyLockFile = new File(attachDirectory, "_master");
        // _controller is the lock file of choice; _master is used only when it exists and
        // _controller does not, and when neither exists, rw mode creates _controller.
        if (!masterLockFile.isFile() && legacyLockFile.isFile()) {
            masterLockFile = legacyLockFile;
        }
        IOException cleanupError = null;
        RandomAccessFile masterLock = new RandomAccessFile(masterLockFile, "rw");
        try {
            // The exclusive lock is held while entries are read and deleted and is released before
            // the session lookups below, which run without it.
            FileLock fileLock = masterLock.getChannel().lock();
            try {
                File[] files = attachDirectory.listFiles();
                if (files == null) {
                    throw new IOException("No descriptor files found in " + attachDirectory);
                }
                // a user id of 0 disables the owner filter
                final long currentUserId = FileOwnership.getUserId();

                for (File file : files) {
                    try {
                        // With a nonzero current user id only directories owned by that user are
                        // examined; an owner that cannot be read defaults to 0, which never
                        // matches a nonzero id.
                        if (file.isDirectory() && (currentUserId == 0 || getUserIdOrDefault(file, 0) == currentUserId)) {
                            File descriptorFile = new File(file, "attachInfo");
                            if (descriptorFile.isFile()) {
                                Properties props = new Properties();
                                FileInputStream in = new FileInputStream(descriptorFile);
                                try {
                                    props.load(in);
                                } finally {
                                    in.close();
                                }
                                // processId must be numeric: Integer.parseInt throws
                                // NumberFormatException otherwise, and the per-entry handler below
                                // catches only IOException.
                                int processId = Integer.parseInt(props.getProperty("processId"));
                                long userId;
                                try {
                                    // A missing or malformed userUid becomes 0; when filtering by
                                    // user, the owner of the descriptor file is then used instead.
                                    userId = Long.parseLong(props.getProperty("userUid"));
                                } catch (NumberFormatException e) {
                                    userId = 0;
                                }
                                if (currentUserId != 0) {
                                    // fall back to the owner of the descriptor file
                                    if (userId == 0) {
                                        userId = getUserIdOrDefault(descriptorFile, 0);
                                    }
                                }
                                // Process id 0 is kept without a liveness check. Each live process
                                // becomes a descriptor, and a descriptor the constructor rejects
                                // is printed and skipped.
                                if (processId == 0 || AttachSemaphores.isExistingProcess(processId)) {
                                    VmDescriptor descriptor = null;
                                    try {
                                        descriptor = new VmDescriptor(props, newTempFolder);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    if (descriptor != null) {
                                        instances.add(descriptor);
                                    }
                                } else if (currentUserId == 0 || userId == currentUserId) {
                                    // cleanup of descriptors of terminated processes
                                    File[] fs = file.listFiles();
                                    // For a dead process owned by the current user, or any user
                                    // when the current id is 0, each file and then the directory
                                    // are deleted; anything that cannot be deleted now is
                                    // scheduled for deletion at JVM exit.
                                    if (fs != null) {
                                        for (File f : fs) {
                                            if (!f.delete()) {
                                                f.deleteOnExit();
                                            }
                                        }
                                    }
                                    if (!file.delete()) {
                                        file.deleteOnExit();
                                    }
                                }
                            }
                        }
                    } catch (IOException e) {
                        // skip file
                        cleanupError = e;
                    }
                }
            } finally {
                fileLock.release();
            }
        } finally {
            masterLock.close();
        }

        // Per-entry I/O errors matter only when nothing was found: then the last one is thrown,
        // while with at least one VM they are dropped.
        if (instances.isEmpty()) {
            if (cleanupError != null) {
                throw cleanupError;
            }
        }

        // A descriptor is replaced by one carrying SessionInfo when the lookup returns data; a
        // null result keeps the plain descriptor and ends the retries, while an exception allows
        // up to three attempts with a 10 ms pause after each failure.
        for (int i = 0; i < instances.size(); i++) {
            VmDescriptor descriptor = (VmDescriptor) instances.get(i);
            for (int timeout = 0; timeout < 3; timeout++) {
                try {
                    SessionInfo content = SessionLookup.find(descriptor.getVmId(), localAddress);
                    if (content != null) {
                        instances.set(i, new VmDescriptor(descriptor, newTempFolder, content));
                    }
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return instances;
    }

    /**
     * Turns an owner-read I/O error into def, so that callers can pick a value that never matches
     * a real owner.
     */
    private int getUserIdOrDefault(File file, int def) {
        try {
            return FileOwnership.readOwnerId(file);
        } catch (IOException e) {
            return def;
        }
    }

    /**
     * Uses the strict owner read and maps its failure to -1.
     */
    private int getFileOwner(File file) {
        try {
            return FileOwnership.readOwnerIdStrict(file);
        } catch (IOException e) {
            return -1;
        }
    }

    @Override
    public synchronized com.zendeno.attach.AttachConnection attach(int vmId, String localAddress, boolean hsperfdataIsPerfdata, boolean newTempFolder) throws IOException, AgentNotSupportedException {
        // The connection must be open before the version check, which reads the target's system
        // properties; each rejected version detaches before it throws.
        AttachConnection connection = connect(vmId, localAddress, newTempFolder);
        String javaVersion = connection.getSystemProperties().getProperty("java.version");
        if (javaVersion != null) {
            int[] version = parseVersion(javaVersion);
            if (version.length < 1) {
                return failAttach(connection, "unexpected version string: " + javaVersion);
            }
            // Worked cases: 1.8.0_232 parses to [1,8,0,232] and passes, 1.8.0_222 fails, 11.0.11
            // passes, 13.0.1 fails, and 17.0.2 passes on its major alone.
            if (version[0] < 11) {
                // java 8
                if (version.length >= 4 && version[0] == 1 && version[1] == 8 && version[2] == 0 && version[3] >= MIN_JAVA8_UPDATE) {
                    // supported 1.8.0 update
                } else {
                    return unsupportedVersion(connection, javaVersion);
                }
            } else if (version[0] == 11) {
                // java 11
                if (version.length >= 3 && version[1] == 0 && version[2] >= MIN_JAVA11_UPDATE) {
                    // supported 11.0 update
                } else {
                    return unsupportedVersion(connection, javaVersion);
                }
            } else {
                int major = version[0];
                if (major >= MIN_JAVA17_MAJOR) {
                    // only the major version is checked
                } else {
                    return unsupportedVersion(connection, javaVersion);
                }
            }
        } else {
            // A missing java.version also fails the attach, since failAttach detaches and throws.
            failAttach(connection, "could not determine java version");
        }
        return connection;
    }


    private static com.zendeno.attach.AttachConnection unsupportedVersion(AttachConnection connection, String javaVersion) throws AgentNotSupportedException {
        return failAttach(connection, "unsupported openj9 version: " + javaVersion + ". " +
                "Minimum is 1.8.0_" + MIN_JAVA8_UPDATE + ", 11.0." + MIN_JAVA11_UPDATE + " or " + MIN_JAVA17_MAJOR + "+");
    }


    /**
     * Declared to return a connection so callers can write return failAttach, but it always
     * throws; detach errors are swallowed so the caller sees the AgentNotSupportedException.
     */
    private static com.zendeno.attach.AttachConnection failAttach(AttachConnection connection, String message) throws AgentNotSupportedException {
        try {
            connection.detach();
        } catch (Exception e) {
            // ignore
        }
        throw new AgentNotSupportedException(message);
    }

    /**
     * Splits on dots and underscores, e.g. 11.0.11+9 gives [11,0,11] and 17-ea gives [17]; each
     * token has its own slot, so one with no leading digit such as ea leaves that slot 0.
     */
    private static int[] parseVersion(String version) {
        // Only the leading digits of each token are used, tokens that cannot be
        // parsed stay 0.
        String[] tokens = version.split("[._]");
        int[] result = new int[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            String token = tokens[i];
            int n;
            for (n = 0; n < token.length(); n++) {
                char c = token.charAt(n);
                if (c < '0' || c > '9') {
                    break;
                }
            }
            token = token.substring(0, n);
            try {
                result[i] = Integer.parseInt(token);
            } catch (NumberFormatException e) {
                // ignore
            }
        }
        return result;
    }

    private synchronized AttachConnection connect(int vmId, String localAddress, boolean newTempFolder) throws IOException, AgentNotSupportedException {
        // For a per-VM temp folder the attach root is derived from /tmp and the vm id, replacing
        // the given address.
        if (newTempFolder) {
            localAddress = TempPathResolver.resolve("/tmp", vmId, true).getAbsolutePath();
        }
        File attachDirectory = getAttachDirectory(localAddress);
        // The attach lock serializes connection attempts through the same directory; the
        // controller lock is taken on its own inside listInstances.
        RandomAccessFile attachLock = new RandomAccessFile(new File(attachDirectory, "_attachlock"), "rw");
        try {
            FileLock lock1 = attachLock.getChannel().lock();
            try {
                VmDescriptor target = null;
                // The VM list is scanned again under the lock, so a target that ended since
                // listing is reported as unavailable; the same list later selects the sync files
                // to lock.
                List<com.zendeno.attach.VmDescriptor> vms = listInstances(localAddress, newTempFolder);
                for (com.zendeno.attach.VmDescriptor vm : vms) {
                    if (vm.getVmId() == vmId) {
                        target = (VmDescriptor) vm;
                        break;
                    }
                }
                if (target == null) {
                    throw new IOException("target process " + vmId + " not available in " + attachDirectory + " anymore");
                }
                // Port 0 lets the system choose a free port; accept then waits at most
                // attachTimeout milliseconds, 20000 unless the zendeno.openJ9Timeout system
                // property sets another, before throwing SocketTimeoutException.
                ServerSocket serverSocket = new ServerSocket(0);
                try {
                    serverSocket.setSoTimeout(attachTimeout);

                    final File vmDirectory = new File(attachDirectory, target.getProperty("vmId"));
                    // The random hex token must appear with a space on each side in the first
                    // message on the accepted socket; any other message closes the socket and
                    // fails the attach.
                    final String id = Long.toHexString(new SecureRandom().nextLong());
                    File file = new File(vmDirectory, "replyInfo");
                    try {
                        if (file.createNewFile()) {
                            // A newly created reply file is restricted to mode 0600, with owner
                            // ids read from the VM directory; an existing file keeps its
                            // permissions and is overwritten.
                            FileOwnership.restrictAccess(file, 0600, getUserIdOrDefault(vmDirectory, -1), getFileOwner(vmDirectory));
                        }
                        // The file holds the token and the port on two lines, e.g. token 1a2b and
                        // port 40000 give 1a2b, newline, 40000, newline.
                        FileOutputStream out = new FileOutputStream(file);
                        try {
                            out.write(id.getBytes("UTF-8"));
                            out.write("\n".getBytes("UTF-8"));
                            out.write(Long.toString(serverSocket.getLocalPort()).getBytes("UTF-8"));
                            out.write("\n".getBytes("UTF-8"));
                        } finally {
                            out.close();
                        }
                        Map<RandomAccessFile, FileLock> locks = new HashMap<RandomAccessFile, FileLock>();
                        try {
                            // lock the notification sync files of all other Java processes
                            String selfVmId = Long.toString(AgentEnvironment.getPid());
                            for (com.zendeno.attach.VmDescriptor vm : vms) {
                                VmDescriptor jvmInfo = (VmDescriptor) vm;
                                // The current process is skipped by comparing its pid with each
                                // descriptor's processId; a sync file that cannot be locked is
                                // closed and left out of the map so it is not released later.
                                if (!jvmInfo.getProperty("processId").equalsIgnoreCase(selfVmId)) {
                                    String syncProperty = jvmInfo.getProperty("attachNotificationSync");
                                    // Without an attachNotificationSync property the shared file
                                    // in the attach directory is used; otherwise the property path
                                    // is resolved with the target's vm id.
                                    RandomAccessFile sync = new RandomAccessFile(
                                            syncProperty == null ? new File(attachDirectory, "attachNotificationSync") :
                                                    TempPathResolver.resolve(syncProperty, vmId, newTempFolder), "rw");
                                    try {
                                        locks.put(sync, sync.getChannel().lock());
                                    } catch (IOException e) {
                                        sync.close();
                                    }
                                }
                            }

                            // notify the target VMs through the "_notifier" semaphore
                            int decrement = countUserFiles(attachDirectory);
                            // acquire raises the _notifier semaphore by the countUserFiles count,
                            // and release in the finally below lowers it by the same amount
                            // whether or not a target answers; the target's globalSemaphore
                            // property chooses the global name form.
                            boolean global = Boolean.parseBoolean(target.getProperty("globalSemaphore"));
                            AttachSemaphores.acquire(attachDirectory, "_notifier", global, decrement);

                            try {
                                // Blocks until a VM connects or the timeout expires; the first
                                // zero-terminated message is its handshake.
                                Socket socket = serverSocket.accept();
                                String response = new String(readMessage(socket), "UTF-8");
                                if (!response.contains(" " + id + " ")) {
                                    socket.close();
                                    throw new IOException("Unexpected answered to attachment: " + response);
                                }

                                // The socket now belongs to the returned connection, while the
                                // enclosing finally blocks release the semaphore, sync locks,
                                // reply file, server socket and attach lock in that order.
                                return new AttachConnection(vmId, newTempFolder, socket);
                            } finally {
                                AttachSemaphores.release(attachDirectory, "_notifier", global, decrement);
                            }
                        } finally {
                            // Each sync lock is released and its file closed, with errors ignored
                            // so one failing entry does not leave the others locked.
                            for (Map.Entry<RandomAccessFile, FileLock> entry : locks.entrySet()) {
                                try {
                                    try {
                                        entry.getValue().release();
                                    } finally {
                                        entry.getKey().close();
                                    }
                                } catch (Throwable e) {
                                    // ignore
                                }
                            }
                        }
                    } finally {
                        // The reply file is removed on every path, or scheduled for deletion at
                        // exit when removal fails.
                        if (!file.delete()) {
                            file.deleteOnExit();
                        }
                    }
                } finally {
                    serverSocket.close();
                }
            } finally {
                lock1.release();
            }
        } finally {
            attachLock.close();
        }
    }

    /**
     * Counts entries other than trash, _attachlock, _master and _notifier, e.g. _attachlock,
     * _notifier, _controller and two VM directories give 3; a directory that cannot be listed
     * gives 0.
     */
    private static int countUserFiles(File attachDirectory) {
        int cnt = 0;
        File[] files1 = attachDirectory.listFiles();
        if (files1 != null) {
            for (File file1 : files1) {
                String name = file1.getName();
                if (!name.startsWith(".trash_") && !name.equalsIgnoreCase("_attachlock") &&
                        !name.equalsIgnoreCase("_master") && !name.equalsIgnoreCase("_notifier")) {
                    cnt++;
                }
            }
        }
        return cnt;
    }

    /**
     * An explicit address is used directly as the parent; otherwise the attach directory system
     * property, then the platform temp folder, e.g. /tmp gives /tmp/.com_ibm_tools_attach.
     */
    private static File getAttachDirectory(String localAddress) {
        final String tempDirectory;
        if (localAddress != null) {
            tempDirectory = localAddress;
        } else {
                    tempDirectory = System.getProperty(attachDirectoryProperty, AttachSemaphores.temporaryFolder());
        }
        return new File(tempDirectory, ".com_ibm_tools_attach");
    }

    /**
     * Reads a message up to a terminating zero byte or the end of the stream.
     */
    static byte[] readMessage(Socket socket) throws IOException {
        // The terminator is recognized only as the last byte of a read: a 5-byte read ending in 0
        // adds 4 bytes and ends the loop, while a zero elsewhere in a read is copied into the
        // result.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = socket.getInputStream().read(buffer)) != -1) {
            if (n > 0 && buffer[n - 1] == 0) {
                // skip the terminating zero byte
                out.write(buffer, 0, n - 1);
                break;
            }
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}

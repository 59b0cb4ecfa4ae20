/*
 * Discovers OpenJ9 VMs through their shared attach directory and opens a socket connection to one
 * of them. Listing reads each VM subdirectory's attachInfo under a file lock, deletes the
 * directories of dead processes that the caller may remove, and adds published profiling data to
 * live entries. It covers the given folder and then each systemd temporary directory that
 * TempFiles visits. Attaching takes the _attachlock lock, re-reads the descriptors, writes a nonce
 * and a local port into the target's replyInfo file, locks the other VMs' sync files, raises the
 * _notifier semaphore and waits for the target to connect back. The new connection is then checked
 * against minimum Java versions and detached if the VM is too old.
 */
package com.zendeno.attach.openj9;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.attach.AttachConnection;
import com.zendeno.attach.AttachFailedException;
import com.zendeno.attach.ProfiledJvm;
import com.zendeno.attach.ProfiledJvmLister;
import com.zendeno.attach.VmDescriptor;
import com.zendeno.attach.VmProvider;
import com.zendeno.attach.elevated.FilePermissions;
import com.zendeno.attach.elevated.TempFiles;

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

public class OpenJ9AttachProvider extends VmProvider {
    /**
     * Single shared instance; the constructor is private.
     */
    public static OpenJ9AttachProvider INSTANCE = new OpenJ9AttachProvider();

    /**
     * Milliseconds the server socket waits for the target VM to connect back; the
     * zendeno.openJ9Timeout system property can override it.
     */
    private static final int attachTimeout = Integer.getInteger("zendeno.openJ9Timeout", 20000);
    /**
     * System property naming the folder that holds the attach directory when no folder is passed
     * in.
     */
    private static final String directoryProperty = "com.ibm.tools.attach.directory";
    /**
     * Lowest accepted update of 1.8.0; for example, 1.8.0_232 is accepted and 1.8.0_231 is
     * refused.
     */
    private static final int minJava8Update = 232;
    private static final int minJava11Update = 11;
    private static final int minJava17Version = 17;

    private OpenJ9AttachProvider() {
    }

    /**
     * Entries found in systemd temporary directories are marked elevated, while those in
     * attachFolder are not. An error in one folder only empties that folder's share and doesn't
     * fail the whole list.
     */
    @Override
    public List<VmDescriptor> list(String attachFolder, SessionScope sessionScope) {
        List<VmDescriptor> descriptors = new ArrayList<VmDescriptor>(listDescriptors(attachFolder, false));
        TempFiles.visitSystemdTmp(new TempFiles.TempDirVisitor() {
            @Override
            public void visit(File dir) {
                descriptors.addAll(listDescriptors(dir.getAbsolutePath(), true));
            }
        });
        return descriptors;
    }

    /**
     * An interrupt while waiting for the lock gives an empty list silently. Any other I/O error is
     * printed and also gives an empty list.
     */
    private List<VmDescriptor> listDescriptors(String attachFolder, boolean elevated) {
        try {
            return readDescriptors(attachFolder, elevated);
        } catch (FileLockInterruptionException expected) {
            // interrupted while waiting for the lock
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return Collections.emptyList();
    }

    /**
     * The method is synchronized on this provider, and connect calls it while already holding that
     * monitor, which works because Java monitors are reentrant. The file lock below guards the
     * directory against other processes. When the attach directory doesn't exist, the result is an
     * empty list.
     */
    private synchronized List<VmDescriptor> readDescriptors(String attachFolder, boolean elevated) throws IOException {
        // Only the last per-directory I/O error is kept; it is rethrown only when no VM at all was
        // found.
        IOException ioException = null;

        List<VmDescriptor> result = new ArrayList();

        File attachDir = attachDirectory(attachFolder);
        if (!attachDir.isDirectory()) {
            return result;
        }

        // _controller is preferred as the lock file. _master is used only when _controller is
        // missing and _master exists. If neither exists, opening _controller in rw mode creates
        // it.
        File lockFile = new File(attachDir, "_controller");
        File masterFile = new File(attachDir, "_master");
        if (!lockFile.isFile() && masterFile.isFile()) {
            lockFile = masterFile;
        }

        @SuppressWarnings("resource")
        RandomAccessFile lockFileObj = new RandomAccessFile(lockFile, "rw");

        try {
            // Blocks until an exclusive lock is granted. An interrupt here surfaces as
            // FileLockInterruptionException, which listDescriptors treats as expected.
            FileLock lock = lockFileObj.getChannel().lock();

            try {
                File[] jvmDirs = attachDir.listFiles();
                if (jvmDirs == null) {
                    throw new IOException("No descriptor files found in " + attachDir);
                }

                long currentUid = FilePermissions.getUserId();
                for (File jvmDir : jvmDirs) {

                    try {
                        if (!jvmDir.isDirectory()) {
                            continue;
                        }

                        // Unless running as root, only consider directories owned by the current user.
                        if (currentUid != 0 && fileOwnerUid(jvmDir, 0) != currentUid)
                            continue;

                        // The attach info contains the process id of the VM.
                        File attachInfoFile = new File(jvmDir, "attachInfo");
                        if (!attachInfoFile.isFile()) {
                            continue;
                        }

                        Properties props = new Properties();
                        FileInputStream fin = new FileInputStream(attachInfoFile);
                        try {
                            props.load(fin);
                        } finally {
                            fin.close();
                        }

                        int pid = Integer.parseInt(props.getProperty("processId"));

                        // Long.parseLong throws NumberFormatException for both a missing and a
                        // non-numeric userUid, so either case falls back to 0.
                        long uid;
                        try {
                            uid = Long.parseLong(props.getProperty("userUid"));
                        } catch (NumberFormatException ignore) {
                            uid = 0;
                        }

                        // For a non-root caller, a uid of 0 is replaced by the owner of the
                        // attachInfo file, or by 0 if that lookup fails, before the ownership
                        // check below.
                        if (currentUid != 0 && uid == 0) {
                            uid = fileOwnerUid(attachInfoFile, 0);
                        }

                        // A pid of 0 is never checked for liveness, so its entry is kept. A dead
                        // process's directory is deleted only when the caller is root or owns it,
                        // but the entry is skipped in both cases.
                        if (pid != 0 && !AttachSemaphores.isExistingProcess(pid)) {
                            // Before deleting a jvm dir, verify that the owner is allowed
                            boolean ownerAllowed = currentUid == 0 || uid == currentUid;
                            if (ownerAllowed) {
                                deleteTargetDirectory(jvmDir);
                            }
                            continue;
                        }

                        // The process is still running, so the entry is included.
                        try {
                            // The constructor throws IllegalArgumentException when displayName is
                            // missing; such entries are printed and left out.
                            result.add(new OpenJ9VmDescriptor(props, elevated));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } catch (IOException ex) {
                        ioException = ex;
                    }
                }
            } finally {
                lock.release();
            }
        } finally {
            lockFileObj.close();
        }

        // A partial result hides earlier per-directory errors; an error is raised only when
        // nothing was found.
        if (result.isEmpty() && ioException != null) {
            throw ioException;
        }

        // Look up profiling information for each VM.
        for (int i = 0; i < result.size(); i++) {
            OpenJ9VmDescriptor vm = (OpenJ9VmDescriptor) result.get(i);
            // Retry up to three times on failure.
            for (int retry = 0; retry < 3; retry++) {
                try {
                    ProfiledJvm attachInfo = findProfiledJvm(vm.getVmId(), attachFolder);
                    if (attachInfo != null) {
                        result.set(i, new OpenJ9VmDescriptor(vm, elevated, attachInfo));
                    }
                    break;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                try {
                    Thread.sleep(10);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * The entry that the profiled JVM with this pid published, or null if it published none.
     */
    private static ProfiledJvm findProfiledJvm(int pid, String attachFolder) {
        // Linear scan of every published entry; the first entry with a matching pid wins.
        for (ProfiledJvm profiledJvm : ProfiledJvmLister.listPublished(attachFolder)) {
            if (profiledJvm.getId() == pid) {
                return profiledJvm;
            }
        }
        return null;
    }

    /**
     * Returns the file owner's uid, or defaultValue when FilePermissions can't read it.
     */
    private int fileOwnerUid(File f, int defaultValue) {
        try {
            return FilePermissions.getOwnerId(f);
        } catch (IOException ignore) {
        }
        return defaultValue;
    }

    /**
     * Returns the file's group id, or -1 when it can't be read; connect uses it as the group of
     * the reply file.
     */
    private int fileOwnerUidOrNone(File f) {
        try {
            return FilePermissions.getGroupIdOf(f);
        } catch (IOException ignore) {
        }
        return -1;
    }

    /**
     * Only direct children are deleted. A non-empty subdirectory fails to delete and is queued for
     * deletion at exit, and in that case the parent's delete fails too.
     */
    private void deleteTargetDirectory(File jvmDir) {
        // Delete the files of the stale directory, then the directory itself.
        File[] files = jvmDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.delete()) {
                    file.deleteOnExit();
                }
            }
        }
        if (!jvmDir.delete()) {
            jvmDir.deleteOnExit();
        }
    }

    /**
     * Connects first, then reads java.version over the new connection. Every rejection goes
     * through abortAttach, which detaches and throws, so no connection to a refused VM is
     * returned. Accepted versions are 1.8.0 with update 232 or above, 11.0 with patch 11 or above,
     * and any major version from 17 on. For example, 1.8.0_232 parses to [1,8,0,232] and passes,
     * 11.0.10 fails, 14.0.2 fails and 17.0.1 passes.
     */
    @Override
    public synchronized AttachConnection attach(int pid, String attachFolder, boolean elevated) throws IOException, AttachFailedException {
        OpenJ9Connection connection = connect(pid, attachFolder, elevated);
        String version = connection.getSystemProperties().getProperty("java.version");
        if (version != null) {
            int[] parsedVersion = parseVersion(version);
            if (parsedVersion.length < 1) {
                return abortAttach(connection, "unexpected version string: " + version);
            }

            if (parsedVersion[0] < 11) {
                // only Java 8u232 and later supported
                if (parsedVersion.length >= 4 && parsedVersion[0] == 1 && parsedVersion[1] == 8 && parsedVersion[2] == 0 && parsedVersion[3] >= minJava8Update) {
                } else {
                    return unsupportedVersion(connection, version);
                }
            } else if (parsedVersion[0] == 11) {
                if (parsedVersion.length >= 3 && parsedVersion[1] == 0 && parsedVersion[2] >= minJava11Update) {
                } else {
                    // only Java 11u11 and later supported
                    return unsupportedVersion(connection, version);
                }
            } else if (parsedVersion[0] < minJava17Version) {
                return unsupportedVersion(connection, version);
            }
        } else {
            // abortAttach always throws, so this branch never reaches the return below.
            abortAttach(connection, "could not determine java version");
        }
        return connection;
    }

    private static AttachConnection unsupportedVersion(OpenJ9Connection connection, String version) throws AttachFailedException {
        return abortAttach(connection, "unsupported openj9 version: " + version + ". Minimum is 1.8.0_" + minJava8Update + ", 11.0." + minJava11Update + " or " + minJava17Version + "+");
    }

    /**
     * Errors from detach are swallowed so the caller always sees the AttachFailedException
     * carrying msg. The return type lets callers write return abortAttach(...).
     */
    private static AttachConnection abortAttach(OpenJ9Connection connection, String msg) throws AttachFailedException {
        try {
            connection.detach();
        } catch (Exception x) {
        }
        throw new AttachFailedException(msg);
    }

    /**
     * Splits on dots and underscores and keeps the leading digits of each part; a part with no
     * leading digits stays 0. For example, 11.0.11+9 gives [11,0,11] and 17-internal gives [17].
     */
    private static int[] parseVersion(String version) {
        String[] parts = version.split("[._]");
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            int end = 0;
            for (; end < part.length(); end++) {
                char c = part.charAt(end);
                if (c < '0' || c > '9') {
                    break ;
                }
            }
            part = part.substring(0, end);

            try {
                result[i] = Integer.parseInt(part);
            } catch (NumberFormatException ignore) {
            }
        }
        return result;
    }

    /**
     * An elevated attach replaces attachFolder with the path TempFiles.procRootFile gives for /tmp
     * and the pid. Every resource is released in reverse order in finally blocks, and the reply
     * file is removed whether or not the attach succeeds.
     */
    private synchronized OpenJ9Connection connect(int pid, String attachFolder, boolean elevated) throws IOException, AttachFailedException {
        if (elevated) {
            attachFolder = TempFiles.procRootFile("/tmp", pid, true).getAbsolutePath();
        }
        File attachDir = attachDirectory(attachFolder);

        @SuppressWarnings("resource")
        RandomAccessFile lockFileObj = new RandomAccessFile(new File(attachDir, "_attachlock"), "rw");

        try {
            FileLock lock = lockFileObj.getChannel().lock();

            try {
                // Check if the process is still alive
                OpenJ9VmDescriptor targetVm = null;
                // Re-reading here also purges stale directories and detects a target that exited
                // after it was listed.
                List<VmDescriptor> vmList = readDescriptors(attachFolder, elevated);
                for (VmDescriptor vm : vmList) {
                    if (vm.getVmId() == pid) {
                        targetVm = (OpenJ9VmDescriptor) vm;
                        break;
                    }
                }

                if (targetVm == null) {
                    throw new IOException("target process " + pid + " not available in " + attachDir + " anymore");
                }

                // Port 0 lets the system choose a free port, which is then written to the reply
                // file.
                ServerSocket server = new ServerSocket(0);
                try {
                    server.setSoTimeout(attachTimeout);

                    // The target's directory is located by its vmId property rather than by the
                    // pid.
                    File jvmDir = new File(attachDir, targetVm.getProperty("vmId"));

                    // Random hex token that the target must send back, which ties the incoming
                    // socket to this request.
                    final String nonce = Long.toHexString(new SecureRandom().nextLong());

                    File replyFile = new File(jvmDir, "replyInfo");

                    try {
                        // Restrict a newly created reply file to its owner, with the owner and group of the VM directory
                        if (replyFile.createNewFile()) {
                            FilePermissions.setPermissions(replyFile, 0600, fileOwnerUid(jvmDir, -1), fileOwnerUidOrNone(jvmDir));
                        }

                        // The reply file holds the nonce and the port, each followed by a newline,
                        // for example 1a2b3c4d5e6f7081\n53412\n.
                        FileOutputStream fout = new FileOutputStream(replyFile);
                        try {
                            fout.write(nonce.getBytes("UTF-8"));
                            fout.write("\n".getBytes("UTF-8"));

                            fout.write(Long.toString(server.getLocalPort()).getBytes("UTF-8"));
                            fout.write("\n".getBytes("UTF-8"));
                        } finally {
                            fout.close();
                        }

                        // Each opened sync file is kept with its lock, so both can be released and
                        // closed in the finally below.
                        Map<RandomAccessFile,FileLock> locks = new HashMap<RandomAccessFile,FileLock>();

                        try {
                            // Lock the notification sync files of all other VMs
                            String myPid = Long.toString(AgentEnvironment.getPid());
                            for (VmDescriptor vm : vmList) {
                                OpenJ9VmDescriptor vmDescriptor = (OpenJ9VmDescriptor) vm;
                                if (vmDescriptor.getProperty("processId").equalsIgnoreCase(myPid)) {
                                    // ignore this VM
                                    continue;
                                }

                                // A VM without an attachNotificationSync property uses the
                                // attachNotificationSync file in the attach directory. Otherwise
                                // its own path is resolved through procRootFile with the target
                                // pid and the elevated flag.
                                String attachNotificationSync = vmDescriptor.getProperty("attachNotificationSync");
                                RandomAccessFile notifierLockFileObj =
                                    new RandomAccessFile(attachNotificationSync == null ? new File(attachDir, "attachNotificationSync") : TempFiles.procRootFile(attachNotificationSync,  pid, elevated), "rw");
                                try {
                                    locks.put(notifierLockFileObj, notifierLockFileObj.getChannel().lock());
                                } catch (IOException ex) {
                                    notifierLockFileObj.close();
                                }
                            }

                            // Send a notification to the target VM so that it checks this request
                            int vmCount = 0;

                            // Every entry counts except trash entries and the _attachlock, _master
                            // and _notifier names, so VM directories and other remaining files
                            // count alike. For example, three VM directories plus _controller give
                            // 4, which becomes the semaphore delta.
                            File[] files = attachDir.listFiles();
                            if (files != null) {
                                for (File dir : files) {
                                    String fileName = dir.getName();
                                    if (fileName.startsWith(".trash_") || fileName.equalsIgnoreCase("_attachlock") || fileName.equalsIgnoreCase("_master") || fileName.equalsIgnoreCase("_notifier")) {
                                        continue;
                                    }

                                    vmCount++;
                                }
                            }

                            boolean globalSemaphore = Boolean.parseBoolean(targetVm.getProperty("globalSemaphore"));
                            // The semaphore is raised by vmCount before accept. The finally lowers
                            // it by the same amount whether accept succeeds, times out or the
                            // reply is rejected.
                            AttachSemaphores.incrementSemaphore(attachDir, "_notifier", globalSemaphore, vmCount);
                            try {
                                // Waits at most attachTimeout ms. A timeout throws
                                // SocketTimeoutException, which is an IOException and reaches the
                                // caller.
                                Socket socket = server.accept();
                                String response = new String(readReply(socket), "UTF-8");
                                // The reply must contain the nonce with a single space on each
                                // side; otherwise the socket is closed before throwing.
                                if (!response.contains(' ' + nonce + ' ')) {
                                    socket.close();
                                    throw new IOException("Unexpected answered to attachment: " + response);
                                }
                                // From here the connection owns the socket and closes it on
                                // detach.
                                return new OpenJ9Connection(pid, elevated, socket);
                            } finally {
                                AttachSemaphores.decrementSemaphore(attachDir, "_notifier", globalSemaphore, vmCount);
                            }

                        } finally {
                            // Each release and close is isolated, so one failure doesn't stop the
                            // rest.
                            for (Map.Entry<RandomAccessFile, FileLock> entry : locks.entrySet()) {
                                try {
                                    try {
                                        entry.getValue().release();
                                    } finally {
                                        entry.getKey().close();
                                    }
                                } catch (Throwable ignore) {
                                }
                            }
                        }
                    } finally {
                        // The reply file is removed on every path, falling back to deletion at
                        // exit.
                        if (!replyFile.delete()) {
                            replyFile.deleteOnExit();
                        }
                    }
                } finally {
                    // Closing the server socket doesn't close the accepted socket that was handed
                    // to the connection.
                    server.close();
                }
            } finally {
                lock.release();
            }
        } finally {
            lockFileObj.close();
        }
    }


    /**
     * Resolves to .com_ibm_tools_attach inside attachFolder. When attachFolder is null, it uses
     * the folder named by com.ibm.tools.attach.directory, defaulting to the temporary folder.
     */
    private static File attachDirectory(String attachFolder) {
        return new File(attachFolder != null ? attachFolder : System.getProperty(directoryProperty, AttachSemaphores.getTemporaryFolder()), ".com_ibm_tools_attach");
    }

    /**
     * Reads until a read ends with a zero byte, which is dropped, or until end of stream. For
     * example, reads of ATTACH_ and then ACK plus a zero byte give ATTACH_ACK. A zero byte in the
     * middle of a read is kept. Every reply read by OpenJ9Connection goes through this method.
     */
    static byte[] readReply(Socket socket) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int read;
        while ((read = socket.getInputStream().read(buf)) != -1) {
            if (read > 0 && buf[read - 1] == 0) {
                bout.write(buf, 0, read - 1);
                break;
            } else {
                bout.write(buf, 0, read);
            }
        }
        return bout.toByteArray();
    }
}

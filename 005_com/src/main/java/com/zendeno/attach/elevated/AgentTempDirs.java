/*
 * Copies the agent's agent.jar and the files in its linux* subdirectories into a shared temp
 * directory that a target process can read, but only when running as root on Linux. The target
 * subdirectory is named by a SHA-1 over the contents of those files, so an unchanged agent reuses
 * an existing copy. digestTree fills a per-path hash cache, and copyIfChanged uses it to skip
 * files whose copy already matches. Permissions are widened through NIO by reflection, or else by
 * chmod. Failures become messages in TempDirResult rather than exceptions, and mount namespace
 * inodes tell whether a process sees a different filesystem.
 */
package com.zendeno.attach.elevated;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.a.EncodingUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AgentTempDirs {
    /**
     * This is a name check on the user.name property, not a uid check.
     */
    public static final boolean isRoot = "root".equals(System.getProperty("user.name"));
    /**
     * Gates the copy and namespace logic, so createAgentDir does nothing when this is false.
     */
    public static final boolean isLinuxRoot = isRoot && AgentEnvironment.isLinux();

    /**
     * Lowercase digits used by toHex, indexed by nibble value 0 to 15.
     */
    private static final char HEX_DIGITS[] = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'a', 'b', 'c', 'd', 'e', 'f'
    };

    /**
     * Chosen once at class load, as described in createPermissionSetter.
     */
    private static final PermissionSetter permissionSetter = createPermissionSetter();
    private static final String VAR_TMP_DIR = "/var/tmp";
    private static final String TMP_DIR = "/tmp";
    /**
     * Name of the shared directory made under the chosen temp root, e.g.
     * /var/tmp/zendeno14_agents.
     */
    private static final String AGENT_DIR_NAME = "zendeno14_agents";

    /**
     * Inode of this process's mount namespace, read lazily on first use and then reused; the
     * synchronized method below guards it.
     */
    private static Long mountNamespaceId;

    /**
     * Processes in the same mount namespace share the inode of ns/mnt. An inode of 0 on either
     * side counts as unreadable, since getInode returns 0 off Linux, and the answer is then false.
     */
    synchronized public static boolean isInOtherMountNamespace(int pid) {
        Long id = mountNamespaceId;
        if (id == null) {
            id = FilePermissions.getInode(new File("/proc/self/ns/mnt"));
            mountNamespaceId = id;
        }

        // A cached 0 short-circuits every later call without touching /proc.
        if (id == 0) return false;

        long otherId = FilePermissions.getInode(new File("/proc/" + pid + "/ns/mnt"));
        return otherId != 0 && otherId != id;
    }

    /**
     * Reported read-only access always gives true. Otherwise a Linux root caller checks the
     * namespace and anyone else gets false. For example, (42, false) as root returns
     * isInOtherMountNamespace(42), and as a normal user returns false.
     */
    public static boolean shouldCheckMountNamespace(int pid, boolean haveReadOnlyAccess) {
        if (!haveReadOnlyAccess && isLinuxRoot) {
            return isInOtherMountNamespace(pid);
        } else {
            return haveReadOnlyAccess;
        }
    }

    /**
     * Never throws. Outside Linux root it returns a null dir with no messages, and any exception
     * from the copy becomes a message with a null dir.
     */
    public static TempDirResult createAgentDir(File sourceAgentDir, int targetPid, boolean copyToProc) {
        List<String> messages = new ArrayList<>();

        File targetAgentRoot = null;
        if (isLinuxRoot) {
            try {
                targetAgentRoot = createAgentDirIn(sourceAgentDir, targetPid, copyToProc, messages);
            } catch (Exception e) {
                messages.add(e.toString());
            }
        }

        return new TempDirResult(targetAgentRoot, messages);
    }

    /**
     * dir is null when nothing was created, and messages lists non-fatal problems in the order
     * they arose.
     */
    public static class TempDirResult {
        public final File dir;
        public final List<String> messages;

        public TempDirResult(File dir, List<String> messages) {
            this.dir = dir;
            this.messages = messages;
        }
    }

    /**
     * digestTree must run before any copyIfChanged call, because it both names the target
     * subdirectory and fills hashCache with each source file's hash. It hashes and copies the
     * parent of sourceAgentRoot.
     */
    private static File createAgentDirIn(File sourceAgentRoot, int targetPid, boolean copyToProc, List<String> messages) throws NoSuchAlgorithmException, IOException {
        File targetAgentDirBase;
        if (copyToProc) {
            targetAgentDirBase = pidAgentDir(targetPid, messages);
        } else {
            targetAgentDirBase = defaultAgentDir(messages);
        }

        // Permission failures are only recorded, so the copy goes on even if others cannot read
        // the base.
        makeWorldAccessible(targetAgentDirBase, messages);

        Map<String, byte[]> hashCache = new HashMap<>();
        File sourceAgentDir = sourceAgentRoot.getParentFile();
        String targetAgentSubdirName = digestTree(sourceAgentDir, hashCache);
        File targetAgentDir = new File(targetAgentDirBase, targetAgentSubdirName);
        // The mkdir result is ignored, so an existing directory for the same hash is reused and
        // its files are compared below.
        targetAgentDir.mkdir();

        makeWorldAccessible(targetAgentDir, messages);

        MessageDigest digest = MessageDigest.getInstance("SHA-1");

        copyIfChanged(agentJarOf(sourceAgentDir), agentJarOf(targetAgentDir), hashCache, digest, messages);

        // These are the same filters digestTree uses, so every copied file has a cached source
        // hash.
        String[] subdirNames = sourceAgentDir.list(linuxDirFilter());
        if (subdirNames != null) {
            for (String subdirName : subdirNames) {
                File sourceSubdir = new File(sourceAgentDir, subdirName);
                File targetSubdir = new File(targetAgentDir, subdirName);
                targetSubdir.mkdir();
                makeWorldAccessible(targetSubdir, messages);
                String[] fileNames = sourceSubdir.list(regularFileFilter());
                if (fileNames != null) {
                    for (String fileName : fileNames) {
                        copyIfChanged(new File(sourceSubdir, fileName), new File(targetSubdir, fileName), hashCache, digest, messages);
                    }
                }
            }
        }

        // Mirrors the source layout, so the caller gets the copied counterpart of sourceAgentRoot.
        return new File(targetAgentDir, sourceAgentRoot.getName());
    }

    /**
     * tempDirFor returns null for a root target or when not running as root. In that case the
     * target's /tmp seen through its proc root is used.
     */
    private static File pidAgentDir(int targetPid, List<String> messages) {
        File tmpDir = TempFiles.tempDirFor(null, targetPid, true);

        if (tmpDir == null) {
            messages.add("could not find specific temp dir for " + targetPid);
            tmpDir = TempFiles.procRootFile(TMP_DIR, targetPid, true);
        }

        File result = new File(tmpDir, AGENT_DIR_NAME);

        // A failure is only noted, and the path is returned anyway.
        result.mkdirs();
        if (!result.isDirectory()) {
            messages.add("could not create " + result);
        }

        return result;
    }

    /**
     * Prefers /var/tmp when it and all its ancestors are readable and searchable by others,
     * otherwise /tmp. If the agent dir cannot be made under /var/tmp, it retries once under /tmp.
     */
    private static File defaultAgentDir(List<String> messages) {
        File fallbackDir = new File(VAR_TMP_DIR);

        if (!fallbackDir.isDirectory() || !isUsableDir(fallbackDir, messages)) {
            fallbackDir = new File(TMP_DIR);
        }

        File result = new File(fallbackDir, AGENT_DIR_NAME);

        result.mkdirs();
        if (!result.isDirectory() && (fallbackDir.getAbsolutePath().equals(VAR_TMP_DIR))) {
            fallbackDir = new File(TMP_DIR);
            result = new File(fallbackDir, AGENT_DIR_NAME);
            result.mkdirs();
        }

        if (!result.isDirectory()) {
            messages.add("could not create " + result);
        }

        return result;
    }

    // the directory and all its parents must be readable and searchable by others
    private static boolean isUsableDir(File tmpDir, List<String> messages) {
        // The mask 5 is the others' read (4) and execute (1) bits, checked on every directory up
        // to the root. Mode 0755 gives 5 and passes, while 0750 gives 0 and fails. An error
        // reading a mode is recorded and the directory then counts as usable.
        try {
            File dir = tmpDir;
            while (dir != null) {
                if ((FilePermissions.getPermissionBits(dir) & 5) != 5) {
                    return false;
                }

                dir = dir.getParentFile();
            }

            return true;
        } catch (Throwable e) {
            messages.add(e.toString());
            return true;
        }
    }

    /**
     * Every failure goes into messages, so permission trouble never aborts the copy.
     */
    private static void makeWorldAccessible(File targetAgentDir, List<String> messages) {
        try {
            permissionSetter.apply(targetAgentDir);
        } catch (Throwable e) {
            messages.add(e.toString());
        }
    }

    /**
     * The copy is skipped only when a cached source hash exists and an existing target file hashes
     * to the same bytes. A mismatch, an unreadable target or a missing cache entry leads to
     * overwriting the target and making it world readable. The shared digest is reset in every
     * case, even after a read error leaves partial data in it.
     */
    private static void copyIfChanged(File fromFile, File toFile, Map<String, byte[]> hashCache, MessageDigest digest, List<String> messages) throws IOException {
        byte[] fromHash = hashCache.get(fromFile.getAbsolutePath());
        if (fromHash != null && toFile.isFile()) {
            try {
                // The bytes reach only the digest, because NullOutputStream discards them.
                DataOutputStream out = new DataOutputStream(new DigestOutputStream(new NullOutputStream(), digest));
                copyFileInto(out, toFile);
                byte[] toHash = digest.digest();
                if (Arrays.equals(toHash, fromHash)) {
                    return;
                }
            } catch (IOException e) {
                messages.add(e.toString());
            } finally {
                digest.reset();
            }
        }

        InputStream in = new BufferedInputStream(new FileInputStream(fromFile));

        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(toFile)));

            try {
                EncodingUtil.copy(in, out);
            } finally {
                out.close();
            }

            makeWorldAccessible(toFile, messages);
        } finally {
            in.close();
        }
    }

    /**
     * One stream feeds two digests. digest collects every byte of every file for the tree hash,
     * while hashFileInto reads and resets fileDigest once per file to fill hashCache. agent.jar
     * comes first, then the files of each linux* subdirectory, with names sorted so listing order
     * cannot change the result. A missing agent.jar throws.
     */
    private static String digestTree(File path, Map<String, byte[]> hashCache) throws NoSuchAlgorithmException, IOException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        MessageDigest fileDigest = MessageDigest.getInstance("SHA-1");
        DataOutputStream out = new DataOutputStream(new DigestOutputStream(new DigestOutputStream(new NullOutputStream(), fileDigest), digest));

        hashFileInto(out, fileDigest, hashCache, agentJarOf(path));

        String[] subdirNames = path.list(linuxDirFilter());
        if (subdirNames != null) {
            Arrays.sort(subdirNames);
            for (String subdirName : subdirNames) {
                File subdir = new File(path, subdirName);
                String[] fileNames = subdir.list(regularFileFilter());
                if (fileNames != null) {
                    Arrays.sort(fileNames);
                    for (String fileName : fileNames) {
                        hashFileInto(out, fileDigest, hashCache, new File(subdir, fileName));
                    }
                }
            }
        }

        // SHA-1 gives 20 bytes, so the directory name is 40 hex characters.
        return toHex(digest.digest());
    }

    private static File agentJarOf(File path) {
        return new File(path, "agent.jar");
    }

    /**
     * Accepts regular files, except names starting with a dot and the one named jpnetcat.
     */
    private static FilenameFilter regularFileFilter() {
        return new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return !name.startsWith(".") && !name.equals("jpnetcat") && new File(dir, name).isFile();
            }
        };
    }

    /**
     * Accepts subdirectories whose names start with "linux".
     */
    private static FilenameFilter linuxDirFilter() {
        return new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith("linux") && new File(dir, name).isDirectory();
            }
        };
    }
    /**
     * digest must be the per-file digest fed by out, since digest() returns this file's hash and
     * resets it for the next one. The key is the absolute path, matching the lookup in
     * copyIfChanged.
     */
    private static void hashFileInto(DataOutputStream out, MessageDigest digest, Map<String, byte[]> hashCache, File file) throws IOException {
        copyFileInto(out, file);
        hashCache.put(file.getAbsolutePath(), digest.digest());
    }

    /**
     * The flush pushes every byte through the wrapped digest streams before the caller reads a
     * digest.
     */
    private static void copyFileInto(DataOutputStream dataOut, File file) throws IOException {
        InputStream in = new BufferedInputStream(new FileInputStream(file));

        try {
            EncodingUtil.copy(in, dataOut);
        } finally {
            in.close();
        }

        dataOut.flush();
    }

    private interface PermissionSetter {
        void apply(File file) throws Throwable;
    }

    /**
     * Each byte is masked to 0..255 and split into two nibbles, so byte -1 gives 255 and "ff", and
     * byte 10 gives "0a".
     */
    private static String toHex(byte[] d) {
        StringBuilder sb = new StringBuilder();
        for (byte b : d) {
            int c = b & 0xff;
            sb.append(HEX_DIGITS[c / 16]).append(HEX_DIGITS[c % 16]);
        }

        return sb.toString();
    }

    /**
     * Because it drops every byte, the DigestOutputStreams wrapped around it only compute hashes.
     */
    public static class NullOutputStream extends OutputStream {
        public void write(int b) throws IOException {}

        public void write(byte[] b, int off, int len) throws IOException {}

        public void write(byte[] b) throws IOException {}
    }

    /**
     * Runtimes reporting 1.6 get the chmod command directly. Other runtimes reach NIO by
     * reflection, so this class still loads where java.nio.file is absent, and any lookup failure
     * falls back to chmod.
     */
    private static PermissionSetter createPermissionSetter() {
        if (System.getProperty("java.version", "").startsWith("1.6")) {
            return new ChmodPermissionSetter();
        } else {
            try {
                return reflectPermissionSetter();
            } catch (Throwable e) {
                e.printStackTrace();
                return new ChmodPermissionSetter();
            }
        }
    }

    /**
     * All methods are looked up here, two only to confirm they exist. A missing API therefore
     * fails now and triggers the chmod fallback, instead of failing on each apply.
     */
    private static PermissionSetter reflectPermissionSetter() throws ClassNotFoundException, NoSuchMethodException {
        final Class<?> pathClass = Class.forName("java.nio.file.Path");
        final Class<?> filesClass = Class.forName("java.nio.file.Files");
        final Class<?> linkOptionsArrayClass = Class.forName("[Ljava.nio.file.LinkOption;");
        final Class<?> setClass = Set.class;
        final Class<?> posixFilePermissionsClass = Class.forName("java.nio.file.attribute.PosixFilePermissions");

        final Method isSymlinkMethod = filesClass.getMethod("isSymbolicLink", pathClass);
        final Method fromStringMethod = posixFilePermissionsClass.getMethod("fromString", String.class);
        posixFilePermissionsClass.getMethod("toString", setClass);
        final Method setMethod = filesClass.getMethod("setPosixFilePermissions", pathClass, setClass);
        filesClass.getMethod("getPosixFilePermissions", pathClass, linkOptionsArrayClass);

        final Method toPathMethod = File.class.getMethod("toPath");

        return new PermissionSetter() {
            @Override
            public void apply(File path) throws Throwable {
                try {
                    Object nioPath = toPathMethod.invoke(path);
                    // Missing paths and symbolic links are left untouched.
                    if (path.exists() && !(Boolean) isSymlinkMethod.invoke(null, nioPath)) {
                        // Sets the whole mode, 0755 for directories and 0644 for files, replacing
                        // any other bits; the chmod setter only adds bits.
                        Object setObject = fromStringMethod.invoke(null, path.isDirectory() ? "rwxr-xr-x" : "rw-r--r--");
                        setMethod.invoke(null, nioPath, setObject);
                    }
                } catch (InvocationTargetException e) {
                    // Unwraps the reflection wrapper, so callers and their messages see the real
                    // cause.
                    throw e.getCause();
                }
            }
        };
    }

    private static class ChmodPermissionSetter implements PermissionSetter {
        @Override
        public void apply(File file) throws IOException, InterruptedException {
            // a+rx for directories and a+r for files add to the existing mode. waitFor blocks
            // until chmod finishes, so the mode is in place before the next step.
            Process process = Runtime.getRuntime().exec(new String[]{"chmod", file.isDirectory() ? "a+rx" : "a+r", file.getAbsolutePath()});
            process.waitFor();
        }
    }
}

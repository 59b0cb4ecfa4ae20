/*
 * Copies an agent directory, when running as root on Linux, into a shared temp location that a
 * target JVM can read, and reports non-fatal problems alongside the result. prepareAgentDir picks
 * a base directory, either one resolved for the JVM's process or /var/tmp with /tmp as fallback.
 * It hashes agent.jar plus every regular file in the linux* subdirectories into one SHA-1 that
 * names a per-content subdirectory, then copies each file only when its target's digest differs.
 * Per-file digests from that hashing pass reach the copy step through a map keyed by absolute
 * source path. Directories and copied files get their permissions through a chmod strategy chosen
 * once at class load: reflective java.nio.file calls, or the chmod command on Java 1.6 or when
 * reflection fails.
 */
package com.zendeno.attach.elevated;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.util.AgentUtils;
import com.zendeno.agent.util.WrappedInputStream;
import com.zendeno.agent.util.WrappedOutputStream;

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

public class AgentDeployer {
    /**
     * Decided once from the user.name property at class load; no other privilege check is made
     * here.
     */
    public static final boolean RUN_AS_ROOT = "root".equals(System.getProperty("user.name"));
    /**
     * When false, prepareAgentDir copies nothing and returns a null agentDir with an empty error
     * list.
     */
    public static final boolean USE_NAMESPACE_TEMP = RUN_AS_ROOT && AgentEnvironment.isLinux();
    private static final char[] HEX_DIGITS = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
    /**
     * Chosen once when the class loads; see createChmodder.
     */
    private static final Chmodder chmodder = createChmodder();
    private static final String VAR_TMP_DIR = "/var/tmp";
    private static final String TMP_DIR = "/tmp";
    private static final String AGENT_DIR_NAME = "zendeno15_agents";
    /**
     * Inode of this process's mount namespace, read on first use and guarded by the synchronized
     * isOtherMountNamespace.
     */
    private static Long cachedMntNamespace;

    /**
     * Compares the inode of this process's mount namespace with the one under /proc for jvmId. A
     * zero inode on either side counts as unknown and gives false, so only two nonzero, differing
     * inodes report another namespace.
     */
    public static synchronized boolean isOtherMountNamespace(int jvmId) {
        if (cachedMntNamespace == null) {
            // Cached even when zero, so an unreadable own namespace is not retried and every later
            // call returns false.
            cachedMntNamespace = FileStats.inodeOf(new File("/proc/self/ns/mnt"));
        }
        if (cachedMntNamespace == 0) {
            return false;
        }
        long jvmNamespace = FileStats.inodeOf(new File("/proc/" + jvmId + "/ns/mnt"));
        return jvmNamespace != 0 && jvmNamespace != cachedMntNamespace;
    }

    /**
     * Never throws: any exception from copying is added to the error list and agentDir stays null.
     * On success agentDir is the file named like libAgent inside the hashed directory.
     */
    public static DeployResult prepareAgentDir(File libAgent, int jvmId, boolean useJvmProcess) {
        List<String> errors = new ArrayList<String>();
        File agentDir = null;
        if (USE_NAMESPACE_TEMP) {
            try {
                agentDir = copyAgentTree(libAgent, jvmId, useJvmProcess, errors);
            } catch (Exception e) {
                errors.add(e.toString());
            }
        }
        return new DeployResult(agentDir, errors);
    }

    /**
     * libAgent's parent is the agent tree root. The target subdirectory name is the hex SHA-1 of
     * the tree's contents, so unchanged content reuses the same directory and copyIfChanged can
     * skip files already in place, while changed content gets a new directory.
     */
    private static File copyAgentTree(File libAgent, int jvmId, boolean useJvmProcess, List<String> errors) throws NoSuchAlgorithmException, IOException {
        File sharedAgentDir;
        if (useJvmProcess) {
            sharedAgentDir = namespaceAgentDir(jvmId, errors);
        } else {
            sharedAgentDir = defaultAgentDir(errors);
        }
        makeAccessible(sharedAgentDir, errors);
        Map<String, byte[]> hashes = new HashMap<String, byte[]>();
        File agentDir = libAgent.getParentFile();
        // hashAgentTree must run before the copies, since it fills the hashes map that
        // copyIfChanged compares against.
        File targetDir = new File(sharedAgentDir, hashAgentTree(agentDir, hashes));
        targetDir.mkdir();
        makeAccessible(targetDir, errors);
        // One digest is shared by every copyIfChanged call below; copyIfChanged resets it after
        // each use.
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        copyIfChanged(agentJarFile(agentDir), agentJarFile(targetDir), hashes, digest, errors);
        String[] agentDirNames = agentDir.list(linuxDirFilter());
        if (agentDirNames != null) {
            for (String agentDirName : agentDirNames) {
                // targetSubDir is the source subdirectory under agentDir and targetSubDir2 its
                // counterpart under targetDir.
                File targetSubDir = new File(agentDir, agentDirName);
                File targetSubDir2 = new File(targetDir, agentDirName);
                targetSubDir2.mkdir();
                makeAccessible(targetSubDir2, errors);
                String[] files = targetSubDir.list(agentFileFilter());
                if (files != null) {
                    for (String fileName : files) {
                        copyIfChanged(new File(targetSubDir, fileName), new File(targetSubDir2, fileName), hashes, digest, errors);
                    }
                }
            }
        }
        return new File(targetDir, libAgent.getName());
    }

    /**
     * Resolves the temp directory belonging to the target JVM's process and creates the shared
     * agent directory under it. Failures are only recorded; the path is returned even when it is
     * not a directory.
     */
    private static File namespaceAgentDir(int jvmId, List<String> errors) {
        File tmpDir = TempPathResolver.find(null, jvmId, true);
        if (tmpDir == null) {
            errors.add("could not find specific temp dir for " + jvmId);
            tmpDir = TempPathResolver.fallback(TMP_DIR, jvmId, true);
        }
        File sharedAgentDir = new File(tmpDir, AGENT_DIR_NAME);
        sharedAgentDir.mkdirs();
        if (!sharedAgentDir.isDirectory()) {
            errors.add("could not create " + sharedAgentDir);
        }
        return sharedAgentDir;
    }

    private static File defaultAgentDir(List<String> errors) {
        // /var/tmp is tried first; /tmp replaces it when it is missing or some directory on its
        // path lacks the read and execute bits.
        File base = new File(VAR_TMP_DIR);
        if (!base.isDirectory() || !isUsableTempDir(base, errors)) {
            base = new File(TMP_DIR);
        }
        File sharedAgentDir = new File(base, AGENT_DIR_NAME);
        sharedAgentDir.mkdirs();
        // The retry only happens when the first base was /var/tmp, so /tmp is never attempted
        // twice.
        if (!sharedAgentDir.isDirectory() && base.getAbsolutePath().equals(VAR_TMP_DIR)) {
            base = new File(TMP_DIR);
            sharedAgentDir = new File(base, AGENT_DIR_NAME);
            sharedAgentDir.mkdirs();
        }
        if (!sharedAgentDir.isDirectory()) {
            errors.add("could not create " + sharedAgentDir);
        }
        return sharedAgentDir;
    }

    /**
     * Walks from dir up to the root and rejects at the first directory missing either bit. If
     * reading the bits throws, the error is recorded and the directory counts as usable.
     */
    private static boolean isUsableTempDir(File dir, List<String> errors) {
        // the directory and each of its parents need the read and execute bits (mask 5)
        try {
            File aDir = dir;
            while (aDir != null) {
                if ((FileStats.accessBits(aDir) & 5) != 5) {
                    return false;
                }
                aDir = aDir.getParentFile();
            }
            return true;
        } catch (Throwable t) {
            errors.add(t.toString());
            return true;
        }
    }

    /**
     * Chmod failures are recorded rather than thrown, so one failed permission change does not
     * stop the copy.
     */
    private static void makeAccessible(File file, List<String> errors) {
        try {
            chmodder.chmod(file);
        } catch (Throwable t) {
            errors.add(t.toString());
        }
    }

    // skips the copy if the target already has the hash recorded for the source
    private static void copyIfChanged(File sourceFile, File targetFile, Map<String, byte[]> hashes, MessageDigest digest, List<String> errors) throws IOException {
        // eHash is null when the source was not hashed, and then the file is copied without
        // comparison.
        byte[] eHash = hashes.get(sourceFile.getAbsolutePath());
        if (eHash != null && targetFile.isFile()) {
            try {
                // Reads the existing target through the shared digest into a sink; only its SHA-1
                // is needed.
                copyStream(new DataOutputStream(new DigestOutputStream(new NullOutputStream(), digest)), targetFile);
                byte[] aHash = digest.digest();
                if (Arrays.equals(aHash, eHash)) {
                    return;
                }
            } catch (IOException e) {
                // An unreadable target is recorded and then overwritten by the copy below.
                errors.add(e.toString());
            } finally {
                // digest() already resets on success; this also clears partial state when reading
                // failed midway, so the next call starts empty.
                digest.reset();
            }
        }
        InputStream inputStream = new WrappedInputStream(new FileInputStream(sourceFile));
        try {
            DataOutputStream targetStream = new DataOutputStream(new WrappedOutputStream(new FileOutputStream(targetFile)));
            try {
                AgentUtils.copy(inputStream, targetStream);
            } finally {
                // The target is closed before its permissions change, and the source is closed in
                // the outer finally even if opening the target throws.
                targetStream.close();
            }
            makeAccessible(targetFile, errors);
        } finally {
            inputStream.close();
        }
    }

    /**
     * Both digests see the same bytes: sha1 gives one file's digest and is reset by each digest()
     * call in hashAndCopy, while targetHash accumulates every file into the tree digest.
     * Subdirectory and file names are sorted so the same contents always arrive in the same order
     * and give the same hash; only contents, not names, feed the digests.
     */
    private static String hashAgentTree(File agentDir, Map<String, byte[]> hashes) throws NoSuchAlgorithmException, IOException {
        MessageDigest targetHash = MessageDigest.getInstance("SHA-1");
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        DataOutputStream dos = new DataOutputStream(new DigestOutputStream(new DigestOutputStream(new NullOutputStream(), sha1), targetHash));
        hashAndCopy(dos, sha1, hashes, agentJarFile(agentDir));
        String[] targetDirNames = agentDir.list(linuxDirFilter());
        if (targetDirNames != null) {
            Arrays.sort(targetDirNames);
            for (String targetDirName : targetDirNames) {
                File targetDir = new File(agentDir, targetDirName);
                String[] files = targetDir.list(agentFileFilter());
                if (files == null) {
                    continue;
                }
                Arrays.sort(files);
                for (String fileName : files) {
                    File file = new File(targetDir, fileName);
                    hashAndCopy(dos, sha1, hashes, file);
                }
            }
        }
        byte[] hashBytes = targetHash.digest();
        return toHex(hashBytes);
    }

    private static File agentJarFile(File agentDir) {
        return new File(agentDir, "agent.jar");
    }

    /**
     * Accepts regular files whose names neither start with a dot nor equal jpnetcat; hashing and
     * copying both use this filter, so both passes see the same files.
     */
    private static FilenameFilter agentFileFilter() {
        return new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return !name.startsWith(".") && !name.equals("jpnetcat") && new File(dir, name).isFile();
            }
        };
    }

    /**
     * Only subdirectories whose names start with linux are hashed and copied.
     */
    private static FilenameFilter linuxDirFilter() {
        return new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.startsWith("linux") && new File(dir, name).isDirectory();
            }
        };
    }

    /**
     * Stores the file's own SHA-1 under its absolute path for copyIfChanged.
     */
    private static void hashAndCopy(DataOutputStream dos, MessageDigest sha1, Map<String, byte[]> hashes, File file) throws IOException {
        copyStream(dos, file);
        hashes.put(file.getAbsolutePath(), sha1.digest());
    }

    private static void copyStream(DataOutputStream dos, File file) throws IOException {
        InputStream is = new WrappedInputStream(new FileInputStream(file));
        try {
            AgentUtils.copy(is, dos);
        } finally {
            is.close();
        }
        // Flushes so every byte has passed through the digest streams before the caller reads a
        // digest.
        dos.flush();
    }

    /**
     * Maps each byte to two lowercase hex digits after masking to 0..255; for example 0x3c is 60,
     * and 60 / 16 = 3, 60 % 16 = 12 give "3c", so a 20-byte SHA-1 becomes 40 characters.
     */
    private static String toHex(byte[] numBytes) {
        StringBuilder sb = new StringBuilder();
        for (byte numByte : numBytes) {
            int highVal = (numByte & 0xff) / 16;
            int lowVal = (numByte & 0xff) % 16;
            sb.append(HEX_DIGITS[highVal]).append(HEX_DIGITS[lowVal]);
        }
        return sb.toString();
    }

    private static Chmodder createChmodder() {
        // java.nio.file does not exist on Java 1.6, so the shell command is used directly there.
        if (System.getProperty("java.version", "").startsWith("1.6")) {
            return new ShellChmodder();
        }
        try {
            // Any failure to find the reflective API is printed and replaced by the shell variant.
            return createPosixChmodder();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return new ShellChmodder();
    }

    private static Chmodder createPosixChmodder() throws ClassNotFoundException, NoSuchMethodException {
        Class<?> aPath = Class.forName("java.nio.file.Path");
        Class<?> aFiles = Class.forName("java.nio.file.Files");
        // Class of LinkOption[], needed to look up the varargs getPosixFilePermissions.
        Class<?> linkOptions = Class.forName("[Ljava.nio.file.LinkOption;");
        Class<?> aPosixFilePermissions = Class.forName("java.nio.file.attribute.PosixFilePermissions");
        final Method isSymbolicLink = aFiles.getMethod("isSymbolicLink", aPath);
        final Method posixFilePermissionsFromString = aPosixFilePermissions.getMethod("fromString", String.class);
        // This lookup and the one for getPosixFilePermissions throw NoSuchMethodException when the
        // method is absent, which sends createChmodder to the shell fallback.
        aPosixFilePermissions.getMethod("toString", Set.class);
        final Method setPosixFilePermissions = aFiles.getMethod("setPosixFilePermissions", aPath, Set.class);
        aFiles.getMethod("getPosixFilePermissions", aPath, linkOptions);
        final Method toPath = File.class.getMethod("toPath");
        return new Chmodder() {
            public void chmod(File file) throws Throwable {
                try {
                    Object path = toPath.invoke(file);
                    // Missing files and symbolic links are left untouched; directories get
                    // rwxr-xr-x and files rw-r--r--, replacing their previous mode.
                    if (file.exists() && !(Boolean)isSymbolicLink.invoke(null, path)) {
                        Set<?> permissions = (Set<?>)posixFilePermissionsFromString.invoke(null, file.isDirectory() ? "rwxr-xr-x" : "rw-r--r--");
                        setPosixFilePermissions.invoke(null, path, permissions);
                    }
                } catch (InvocationTargetException e) {
                    // Rethrows the real exception from the invoked method instead of the
                    // reflection wrapper.
                    throw e.getCause();
                }
            }
        };
    }

    /**
     * With useJvmProcess set this is always true; otherwise it is true only when running as root
     * on Linux and the JVM sits in a different mount namespace.
     */
    public static boolean shouldCheckNamespace(int jvmId, boolean useJvmProcess) {
        if (!useJvmProcess && USE_NAMESPACE_TEMP) {
            return isOtherMountNamespace(jvmId);
        } else {
            return useJvmProcess;
        }
    }

    private static interface Chmodder {
        void chmod(File dir) throws Throwable;
    }

    /**
     * Discards all bytes; it ends the digest stream chains, where only the digests matter.
     */
    public static class NullOutputStream extends OutputStream {
        public void write(int b) throws IOException {
        }

        @Override
        public void write(byte[] b) throws IOException {
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
        }
    }

    private static class ShellChmodder implements Chmodder {
        public void chmod(File dir) throws IOException, InterruptedException {
            // Adds read, and execute for directories, for all users on top of existing bits, and
            // waits for the process to finish.
            Runtime.getRuntime().exec(new String[] { "chmod", dir.isDirectory() ? "a+rx" : "a+r", dir.getAbsolutePath() }).waitFor();
        }
    }

    /**
     * agentDir is null when nothing was copied or the copy threw; errors holds the non-fatal
     * messages gathered along the way.
     */
    public static class DeployResult {
        public final File agentDir;
        public final List<String> errors;

        public DeployResult(File agentDir, List<String> errors) {
            this.agentDir = agentDir;
            this.errors = errors;
        }
    }
}

/*
 * Chooses where a file for another process, usually a dump, should go so that the target can reach
 * it. On Linux as root it reads the target's uids and groups from /proc and can view paths through
 * /proc/<pid>/root. It checks the permission bits of a candidate directory and each ancestor
 * against those ids, preferring /var/tmp over /tmp. Dump creation tries the chosen directory and
 * then a chain of fallbacks. resolveDumpFile then sets mode 0600 and, as root, hands the file to
 * the target's effective uid and gid.
 */
package com.zendeno.attach.elevated;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.a.EncodingUtil;
import com.zendeno.attach.util.ProcStatusReader;
import com.zendeno.attach.util.ProcStatusReader.ProcessAccessIds;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

public class TempFiles {
    /**
     * Reads ids from /proc for the given pid; createDumpFileIn supplies its own source instead.
     */
    private static final ProcessIdsSource defaultProcessIds = new ProcessIdsSource() {
        public ProcessAccessIds processIds(int pid) throws IOException {
            return ProcStatusReader.readProcStatus(pid);
        }
    };

    public static final String DUMP_SUFFIX = ".jfr";

    public static File tempDirFor(String delegatedDump, int pid, boolean shouldUseProcRoot) {
        return tempDirFor(delegatedDump, pid, shouldUseProcRoot, defaultProcessIds);
    }

    /**
     * Null means no special directory is needed. That is the case when not root, on macOS or
     * Windows, with the zendeno.noHprofTempDir property set, for a target with uid 0, or when the
     * delegated path can be created directly. /tmp is returned unchecked when /var/tmp fails
     * isSafeDir. Unreadable ids or another Unix send the choice to fallbackTempDir.
     */
    private static File tempDirFor(String delegatedDump, int pid, boolean shouldUseProcRoot, ProcessIdsSource processIds) {
        if (!AgentTempDirs.isRoot || AgentEnvironment.isMacOS() || AgentEnvironment.isWindows() || Boolean.getBoolean("zendeno.noHprofTempDir")) {
            return null;
        }
        if (AgentEnvironment.isLinux()) {
            try {
                ProcessAccessIds namespaceInfo = processIds.processIds(pid);

                if (namespaceInfo.uid == 0) {
                    return null;
                }

                // The delegated path is checked as given, without the proc root prefix.
                if (delegatedDump != null && !shouldUseProcRoot && isSafeNewPath(delegatedDump, namespaceInfo)) {
                    return null;
                }

                File dir = procRootFile("/var/tmp", pid, shouldUseProcRoot);
                if (!isSafeDir(dir, namespaceInfo)) {
                    dir = procRootFile("/tmp", pid, shouldUseProcRoot);
                }
                return dir;
            } catch (IOException e) {
                return fallbackTempDir(pid, shouldUseProcRoot);
            }
        }

        return fallbackTempDir(pid, shouldUseProcRoot);
    }

    /**
     * /var/tmp is used only if it is a directory, gives others all of rwx (mode & 7 == 7) and is
     * not read-only. For example, 01777 gives 7 and passes, while 0755 gives 5 and falls back to
     * /tmp, as does any error reading the mode.
     */
    private static File fallbackTempDir(int pid, boolean shouldUseProcRoot) {
        File varTmpDir = procRootFile("/var/tmp", pid, shouldUseProcRoot);
        try {
            if (!varTmpDir.isDirectory() || (FilePermissions.getMode(varTmpDir) & 7) != 7 || isReadOnlyFs(varTmpDir)) {
                varTmpDir = procRootFile("/tmp", pid, shouldUseProcRoot);
            }
        } catch (IOException e) {
            e.printStackTrace();
            varTmpDir = procRootFile("/tmp", pid, shouldUseProcRoot);
        }
        return varTmpDir;
    }

    /**
     * The file must not exist yet, its parent must be writable and searchable by the target, and
     * every further ancestor must be searchable.
     */
    private static boolean isSafeNewPath(String delegatedDump, ProcessAccessIds namespaceInfo) {
        File newFile = new File(delegatedDump);
        if (newFile.exists()) {
            return false;
        }

        File dir = newFile.getParentFile();
        if (!dir.isDirectory()) {
            return false;
        }

        if (!checkDirAccess(dir, namespaceInfo, true, false)) {
            return false;
        }

        dir = dir.getParentFile();
        while (dir != null) {
            if (!checkDirAccess(dir, namespaceInfo, false, false)) {
                return false;
            }

            dir = dir.getParentFile();
        }

        return true;
    }

    /**
     * Stricter than isSafeNewPath: the directory must also be readable by the target and not on a
     * read-only store.
     */
    private static boolean isSafeDir(File dumpDir, ProcessAccessIds namespaceInfo) {
        if (!dumpDir.isDirectory() || isReadOnlyFs(dumpDir)) {
            return false;
        }

        if (!checkDirAccess(dumpDir, namespaceInfo, true, true)) {
            return false;
        }

        File dir = dumpDir.getParentFile();
        while (dir != null) {
            if (!checkDirAccess(dir, namespaceInfo, false, false)) {
                return false;
            }

            dir = dir.getParentFile();
        }

        return true;
    }

    /**
     * Under /proc as Linux root, write access is tested by creating and deleting a probe file.
     * Elsewhere the NIO FileStore is queried by reflection, and on Java 6 or older, or on any
     * error, the directory counts as writable.
     */
    private static boolean isReadOnlyFs(File dir) {
        if (AgentTempDirs.isLinuxRoot && dir.isDirectory() && dir.getAbsolutePath().startsWith("/proc")) {
            try {
                File.createTempFile("jptest", ".tmp", dir).delete();
                return false;
            } catch (IOException e) {
                return true;
            }
        } else {
            try {
                if (EncodingUtil.JAVA_MAJOR_VERSION <= 6) {
                    return false;
                }

                Object nioPath = File.class.getMethod("toPath").invoke(dir);
                Object fileStore = Class.forName("java.nio.file.Files").getMethod("getFileStore", Class.forName("java.nio.file.Path")).invoke(null, nioPath);
                return (Boolean) Class.forName("java.nio.file.FileStore").getMethod("isReadOnly").invoke(fileStore);
            } catch (Throwable e) {
               return false;
           }
        }
    }

    // checks the "other", then the group, then the owner permission bits
    private static boolean checkDirAccess(File dir, ProcessAccessIds namespaceInfo, boolean doWrite, boolean doRead) {
        // Any error reading the directory's metadata counts as no access.
        try {
            // Builds the mask for others: execute is always needed, write adds 2 and read adds 4.
            // Write only gives 3, and each shift by 3 moves it to 030 for the group and then 0300
            // for the owner.
            int mask = (doWrite ? 2 : 0) + (doRead ? 4 : 0) + 1;
            int permissionBits = FilePermissions.getPermissionBits(dir);

            // The bits for others apply to everyone, so no id check is needed.
            if (hasBits(mask, permissionBits)) {
                return true;
            }

            mask <<= 3;
            // Group bits count only if the directory's group is one of the target's groups.
            if (hasBits(mask, permissionBits) && namespaceInfo.groupIds.contains(FilePermissions.getGroupIdOf(dir))) {
                return true;
            }

            mask <<= 3;
            if (hasBits(mask, permissionBits) && namespaceInfo.uid == FilePermissions.getOwnerId(dir)) {
                return true;
            }

            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * True only when every bit in mask is set.
     */
    private static boolean hasBits(int mask, int permissionBits) {
        return (permissionBits & mask) == mask;
    }

    /**
     * Reuses ids already read instead of reading /proc. With null ids the source throws, so
     * tempDirFor falls to fallbackTempDir. If no directory results or creation there fails, the
     * fallback chain runs with the real pid.
     */
    private static File createDumpFileIn(final String delegatedDump, final ProcessAccessIds namespaceInfo, int pid, boolean shouldUseProcRoot, String extension) throws IOException {
        File tempDir = tempDirFor(delegatedDump, 0, shouldUseProcRoot, new ProcessIdsSource() {
            public ProcessAccessIds processIds(int pid) throws IOException {
                if (namespaceInfo != null) {
                    return namespaceInfo;
                } else {
                    throw new IOException("process access ids not available");
                }
            }
        });

        if (tempDir != null) {
            try {
                return File.createTempFile("jpdump", extension, tempDir);
            } catch (IOException e) {
                // fall through and try elsewhere
            }
        }

        return createDumpFileFallback(pid, shouldUseProcRoot, extension);
    }

    /**
     * Same flow as createDumpFileIn, but it reads the target's ids from /proc.
     */
    public static File createDumpFile(int pid, boolean shouldUseProcRoot, String fileSuffix) throws IOException {
        File tempDir = tempDirFor(null, pid, shouldUseProcRoot);

        if (tempDir != null) {
            try {
                return File.createTempFile("jpdump", fileSuffix, tempDir);
            } catch (IOException e) {
                // fall through and try elsewhere
            }
        }

        return createDumpFileFallback(pid, shouldUseProcRoot, fileSuffix);
    }

    /**
     * Tries /var/tmp, then /tmp, under the proc root if requested. If both fail with the proc
     * root, the chain restarts once without it, and then tries the agent's temp dir and the JVM
     * default. Only the last failure propagates, and tempDir holds the created file.
     */
    public static File createDumpFileFallback(int pid, boolean shouldUseProcRoot, String fileSuffix) throws IOException {
        File tempDir;
        try {
            tempDir = File.createTempFile("jpdump", fileSuffix, procRootFile("/var/tmp", pid, shouldUseProcRoot));
        } catch (IOException e) {
            try {
                tempDir = File.createTempFile("jpdump", fileSuffix, procRootFile("/tmp", pid, shouldUseProcRoot));
            } catch (IOException e2) {
                if (shouldUseProcRoot) {
                    return createDumpFileFallback(pid, false, fileSuffix);
                }

                try {
                    tempDir = File.createTempFile("jpdump", fileSuffix, AgentEnvironment.getTempDir());
                } catch (IOException e3) {
                    tempDir = File.createTempFile("jpdump", fileSuffix);
                }
            }
        }
        return tempDir;
    }

    /**
     * An elevated dump uses the delegated path as-is only if the target runs with effective uid 0
     * and the proc mount is not typical; otherwise a new file is created. A non-elevated dump uses
     * the delegated path or the fallback chain.
     */
    public static File resolveDumpFile(boolean isElevatedDump, int targetPid, boolean isTypicalProcFsMount, String delegatedDump) throws IOException {
        File dumpFile;
        if (isElevatedDump) {
            ProcessAccessIds namespaceInfo = null;
            if (AgentEnvironment.isLinux() && AgentTempDirs.isRoot) {
                try {
                    namespaceInfo = ProcStatusReader.readProcStatus(targetPid);
                } catch (Exception ignored) {
                }
            }

            if (delegatedDump != null && namespaceInfo != null && namespaceInfo.effectiveUid == 0 && !isTypicalProcFsMount) {
                dumpFile = new File(delegatedDump);
            } else {
                dumpFile = createDumpFileIn(delegatedDump, namespaceInfo, targetPid, isTypicalProcFsMount, DUMP_SUFFIX);
            }

            if (AgentEnvironment.isLinux() && AgentTempDirs.isRoot) {
                if (namespaceInfo != null) {
                    try {
                        // Gives the dump to the target's effective uid and gid with mode 0600 and
                        // deletes it if that fails. Without ids nothing is changed.
                        FilePermissions.setPermissions(dumpFile, 0600, namespaceInfo.effectiveUid, namespaceInfo.effectiveGid);
                    } catch (Exception e) {
                        dumpFile.delete();
                    }
                }
            } else if (!AgentEnvironment.isWindows() && !AgentEnvironment.isMacOS()) {
                // Outside Linux root this still sets mode 0600, passing -1 for both ids.
                FilePermissions.setPermissions(dumpFile, 0600, -1, -1);
            }
        } else {
            if (delegatedDump != null) {
                dumpFile = new File(delegatedDump);
            } else {
                dumpFile = createDumpFileFallback(targetPid, isTypicalProcFsMount, DUMP_SUFFIX);
            }
        }
        return dumpFile;
    }

    /**
     * Converts a path seen through the proc root into the target's own view. For pid 42,
     * "/proc/42/root/tmp/jpdump1.jfr" gives "/tmp/jpdump1.jfr".
     */
    public static String stripProcRoot(String dumpFilePath, int pid, boolean shouldStrip) {
        String procRoot = procRootPath(pid);
        if (shouldStrip && dumpFilePath.startsWith(procRoot)) {
            return dumpFilePath.substring(procRoot.length());
        } else {
            return dumpFilePath;
        }
    }

    public static void visitSystemdTmp(TempDirVisitor visitor) {
        if (AgentTempDirs.isLinuxRoot) {
            File[] systemdDirs = new File("/tmp").listFiles(new FileFilter() {
                public boolean accept(File pathname) {
                    return pathname.isDirectory() && pathname.getName().startsWith("systemd-private-");
                }
            });
            if (systemdDirs != null) {
                for (File systemdDir : systemdDirs) {
                    File tmp = new File(systemdDir, "tmp");
                    if (tmp.isDirectory()) {
                        visitor.visit(tmp);
                    }
                }
            }
        }
    }

    /**
     * fileName must be absolute because it is appended directly, so "/var/tmp" with pid 42 gives
     * /proc/42/root/var/tmp.
     */
    public static File procRootFile(String fileName, int pid, boolean shouldUseProcRoot) {
        File tmpDir;
        if (shouldUseProcRoot) {
            tmpDir = new File(procRootPath(pid) + fileName);
        } else {
            tmpDir = new File(fileName);
        }
        return tmpDir;
    }

    public static String procRootPath(int pid) {
        return "/proc/" + pid + "/root";
    }

    /**
     * Lets a caller supply ids without reading /proc, as createDumpFileIn does.
     */
    public interface ProcessIdsSource {
        ProcessAccessIds processIds(int pid) throws IOException;
    }

    public static interface TempDirVisitor {
        void visit(File dir);
    }
}

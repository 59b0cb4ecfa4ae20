/*
 * Finds and lists JVMs that agents have published for profiling, reading per-pid entry files
 * through native methods. Each entry file is named by its pid and decodes to four integers that
 * build a ProfiledJvm. On Linux as root, findProfiledJvm scans the prefixed attach directories
 * under /tmp and prefers entries owned by the target's namespace owner. Otherwise both lookups use
 * the native publish directory, optionally re-rooted under a given temp dir, whose cached value
 * the class-level synchronization guards.
 */
package com.zendeno.attach;

import com.welneria.framework.listener.NativeLibraries;
import com.zendeno.agent.NativeAgentMethods;
import com.zendeno.agent.util.AnsiSupport;
import com.zendeno.attach.elevated.AgentTempDirs;
import com.zendeno.attach.elevated.FilePermissions;
import com.zendeno.attach.elevated.ProcNamespace;
import com.zendeno.attach.process.NativeAttach;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ProfiledJvmRegistry {
    private static final String DIR_PREFIX = "zendeno_attach_";

    private static native String getPublishDir0();
    private static native int[] readFile0(int file, String filePath);

    private static File publishDir;

    static {
        // Failures are only printed, so the class still loads even if native setup fails.
        try {
            NativeLibraries.loadNativeLibs();
            NativeAgentMethods.register(ProfiledJvmRegistry.class, 13);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static synchronized File getPublishDir() {
        // Only a non-empty path is cached; a null or empty answer leaves publishDir null, so the
        // next call asks again.
        if (publishDir == null) {
            final String publishDirPath = getPublishDir0();
            if (publishDirPath != null && !publishDirPath.isEmpty()) {
                publishDir = new File(publishDirPath);
            }
        }
        return publishDir;
    }

    public static synchronized ProfiledJvm findProfiledJvm(int id, String tempDir) throws Exception {
        if (AgentTempDirs.isLinuxRoot) {
            // -1 stands for an unknown namespace and disables the owner filter.
            int ns = -1;
            try {
                final ProcNamespace.Namespace namespace = ProcNamespace.namespaceOf(id);
                ns = namespace.ownerId;
            } catch (Exception e) {
                e.printStackTrace();
            }
            final List<ProfiledJvm> matches = new ArrayList<ProfiledJvm>();
            final List<File> attachDirs = listAttachDirs();
            // An exception here stops the scan but keeps the matches found so far.
            try {
                for (File dir : attachDirs) {
                    if (ns == -1 || FilePermissions.getOwnerId(dir) == ns) {
                        final ProfiledJvm jvm = readJvmEntry(dir, id);
                        if (jvm != null) {
                            matches.add(jvm);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Exactly one match is returned; two or more filtered matches give null without the
            // retry. For pid 42 with entries in two dirs, an owner filter that keeps one returns
            // it. If the filter keeps none, the unfiltered retry finds both and returns null.
            if (matches.size() == 1) {
                return matches.get(0);
            }
            if (matches.isEmpty()) { // retry without the namespace filter
                for (File dir : attachDirs) {
                    final ProfiledJvm jvm = readJvmEntry(dir, id);
                    if (jvm != null) {
                        matches.add(jvm);
                    }
                }
            }
            return matches.size() == 1 ? matches.get(0) : null;
        }

        File publishDir = getPublishDir();
        if (publishDir != null) {
            if (tempDir != null) {
                // The temp dir replaces the parent while the directory name is kept, so publish
                // dir /tmp/abc with temp dir /x/tmp gives /x/tmp/abc.
                publishDir = new File(tempDir, publishDir.getName());
            }
            return readJvmEntry(publishDir, id);
        } else {
            throw new Exception("publish dir not found");
        }
    }

    private static List<File> listAttachDirs() {
        final File[] attachDirs = new File("/tmp").listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory() && file.getName().startsWith(DIR_PREFIX);
            }
        });
        // listFiles returns null when /tmp cannot be read, which becomes an empty list.
        return attachDirs != null ? Arrays.asList(attachDirs) : Collections.<File>emptyList();
    }

    public static synchronized List<ProfiledJvm> listProfiledJvms(String tempDir, boolean checkAccess) {
        final List<ProfiledJvm> result = new ArrayList<ProfiledJvm>();
        File publishDir = getPublishDir();
        if (publishDir != null) {
            if (tempDir != null) {
                publishDir = new File(tempDir, publishDir.getName());
            }
            if (publishDir.isDirectory()) {
                final File[] files = publishDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        // A bad entry is skipped without dropping the rest.
                        try {
                            final ProfiledJvm jvm = readEntry(file);
                            if (jvm != null && (jvm.isIbm() || ! checkAccess || !isProcessAccessible(jvm.getPort()))) {
                                result.add(jvm);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }
        return result;
    }

    private static boolean isProcessAccessible(int pid) {
        // Without AnsiSupport, or on any exception, the process counts as not accessible; only a
        // result of 0 counts as accessible.
        if (AnsiSupport.isSupported()) {
            try {
                return NativeAttach.checkAccess(pid) == 0;
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    private static ProfiledJvm readJvmEntry(File dir, int id) throws Exception {
        return readEntry(new File(dir, String.valueOf(id)));
    }

    private static ProfiledJvm readEntry(File file) throws Exception {
        if (file.isFile()) {
            // A non-numeric file name throws NumberFormatException; a zero or negative pid throws
            // IllegalArgumentException.
            final int id = Integer.parseInt(file.getName());
            if (id > 0) {
                final int[] result = readFile0(id, file.getAbsolutePath());
                if (result == null) {
                    throw new IOException("data for " + file.getAbsolutePath() + " is null");
                }
                if (result.length != 4) {
                    throw new IOException("data length of " + file.getAbsolutePath() + " is " + result.length);
                }
                // The four values are protocol version, profiling port, available flag and IBM
                // flag, with each flag true only for 1. For example, {3, 8849, 1, 0} gives an
                // available non-IBM JVM on port 8849.
                return new ProfiledJvm(id, result[0], result[1], result[2] == 1, result[3] == 1);
            } else {
                throw new IllegalArgumentException("pid is invalid " + id + " for " + file.getName());
            }
        } else {
            return null;
        }
    }
}

/*
 * Lists JVMs that have published a file in a shared directory, using native code both to find that
 * directory and to read each file. The static block loads the native library first. listPublished
 * then scans the directory and turns each readable entry into a ProfiledJvm.
 */
package com.zendeno.attach;

import com.zendeno.agent.NativeAgentMethods;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProfiledJvmLister {
    private static File cachedPublishDir;

    static {
        try {
            NativeLibraryLocator.loadLibrary();
            NativeAgentMethods.register(ProfiledJvmLister.class, 13);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private static native String getPublishDir0();

    private static native int[] readFile0(int pid, String fileName);

    /**
     * A null or empty native answer is not cached, so the next call asks again.
     */
    private static synchronized File getPublishDir() {
        if (cachedPublishDir == null) {
            String rPublishDir = getPublishDir0();
            if (rPublishDir != null && !rPublishDir.isEmpty()) {
                cachedPublishDir = new File(rPublishDir);
            }
        }
        return cachedPublishDir;
    }

    public synchronized static List<ProfiledJvm> listPublished(String tmpDir) {
        List<ProfiledJvm> result = new ArrayList<>();
        File publishDir = getPublishDir();
        if (publishDir != null) {
            // A given tmpDir keeps only the directory's last name: publish dir /a/pub with tmpDir
            // /t scans /t/pub.
            if (tmpDir != null) {
                publishDir = new File(tmpDir, publishDir.getName());
            }
            if (publishDir.isDirectory()) {
                File[] files = publishDir.listFiles();
                if (files != null) {
                    for (File f : files) {
                        try {
                            if (f.isFile()) {
                                // Only regular files whose names parse as a positive int count.
                                // readFile0 must return exactly three ints, and the third is read
                                // as a flag that is true when it equals 1.
                                int pid = Integer.parseInt(f.getName());
                                if (pid > 0) {
                                    int[] tr = readFile0(pid, f.getAbsolutePath());
                                    if (tr != null && tr.length == 3) {
                                        result.add(new ProfiledJvm(pid, tr[0], tr[1], tr[2] == 1, false));
                                    }
                                }
                            }
                        } catch (NumberFormatException ignored) {
                            // does not parse as int -> ignore
                        }
                    }
                }
            }
        }
        return result;
    }
}

/*
 * Turns class path entry strings into existing files. Each entry goes through
 * ProfilerPaths.resolvePath, and an entry whose file does not exist is dropped. A directory that
 * holds jar files is replaced by those jars.
 */
package com.zendeno.settings;

import com.zendeno.attach.ProfilerPaths;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public interface ClassPathSource {
    List<String> getClassPathEntries();

    void setClassPathEntries(List<String> entries);

    default List<File> getResolvedClassPath() {
        return getResolvedClassPath(getClassPathEntries());
    }

    static List<File> getResolvedClassPath(List<String> entries) {
        List<File> resolved = new ArrayList<>();
        for (String s : entries) {
            File file = new File(ProfilerPaths.resolvePath(s).getPath());
            if (file.exists()) {
                List<File> containedJarFiles = getContainedJarFiles(file);
                // A plain file, or a directory with no jars, is kept as itself; e.g. lib/ holding
                // a.jar and b.jar yields both jars but not lib/.
                if (!containedJarFiles.isEmpty()) {
                    resolved.addAll(containedJarFiles);
                } else {
                    resolved.add(file);
                }
            }
        }
        return resolved;
    }

    static List<File> getContainedJarFiles(File file) {
        if (!file.isDirectory()) {
            return Collections.emptyList();
        }
        // The .jar suffix is matched case-insensitively and only one level deep; listFiles returns
        // null on an I/O error, which counts as no jars.
        File[] files = file.listFiles((__, s) -> s.toLowerCase().endsWith(".jar"));
        if (files != null && files.length > 0) {
            return Arrays.asList(files);
        }
        return Collections.emptyList();
    }
}

/*
 * Turns a list of class path strings into existing files, expanding any directory that directly
 * holds .jar files into those jars. Implementors supply the raw strings through getClassPath, and
 * the default method feeds them to the static resolver.
 */
package com.zendeno.backend;

import com.zendeno.attach.AgentJar;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public interface ClassPathProvider {
    List<String> getClassPath();

    default List<File> getResolvedClassPath() {
        return getResolvedClassPath(getClassPath());
    }

    /**
     * Entries that do not exist after resolving are dropped; e.g. a directory holding a.jar and
     * b.jar yields both jars, while a directory without jars is kept itself.
     */
    static List<File> getResolvedClassPath(List<String> classPath) {
        List<File> result = new ArrayList<>();
        for (String path : classPath) {
            File file = new File(AgentJar.resolveFile(path).getPath());
            if (file.exists()) {
                List<File> containedJarFiles = getContainedJarFiles(file);
                if (!containedJarFiles.isEmpty()) {
                    result.addAll(containedJarFiles);
                } else {
                    result.add(file);
                }
            }
        }

        return result;
    }

    static List<File> getContainedJarFiles(File dir) {
        if (!dir.isDirectory()) {
            return Collections.emptyList();
        }

        // The name is lowercased before matching, so X.JAR counts; only the top level is listed,
        // and a null listing is treated as no jars.
        File[] files = dir.listFiles((file, name) -> name.toLowerCase().endsWith(".jar"));

        if (files != null && files.length > 0) {
            return Arrays.asList(files);
        } else {
            return Collections.emptyList();
        }
    }
}

/*
 * Turns a list of class path entry strings into files. Each entry is resolved through
 * ProfilerPaths, and entries whose target does not exist are dropped. An existing directory that
 * directly holds jar files is replaced by those jars. Implementers supply only the raw entries,
 * and the default method feeds them to the static resolver.
 */
package com.zendeno.config;

import com.zendeno.attach.ProfilerPaths;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public interface ClassPathProvider {
    List<String> getClassPathEntries();

    default List<File> getResolvedClassPath() {
        return getResolvedClassPath(this.getClassPathEntries());
    }

    static List<File> getResolvedClassPath(List<String> classPathEntries) {
        List<File> result = new ArrayList();
        Iterator entryIterator = classPathEntries.iterator();

        while(entryIterator.hasNext()) {
            String classPathEntry = (String)entryIterator.next();
            File directory = new File(ProfilerPaths.resolvePath(classPathEntry).getPath());
            // Missing paths are skipped without any message, so a misspelt entry simply
            // contributes nothing.
            if (directory.exists()) {
                // A directory containing jar files contributes those jars instead of itself
                List<File> jarFiles = getContainedJarFiles(directory);
                if (!jarFiles.isEmpty()) {
                    result.addAll(jarFiles);
                } else {
                    result.add(directory);
                }
            }
        }

        return result;
    }

    static List<File> getContainedJarFiles(File directory) {
        // An existing plain file, such as a single jar, lands here and gets an empty list, so the
        // caller adds the file itself.
        if (!directory.isDirectory()) {
            return Collections.emptyList();
        } else {
            // Only direct children are listed, and the suffix test ignores case, so both "a.jar"
            // and "A.JAR" match.
            File[] files = directory.listFiles((dir, name) -> {
                return name.toLowerCase().endsWith(".jar");
            });
            // listFiles returns null on an I/O error; that case is treated the same as a directory
            // without jars.
            return files != null && files.length > 0 ? Arrays.asList(files) : Collections.emptyList();
        }
    }
}

package com.zendeno.attach.support;

import com.zendeno.agent.AgentEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Attaching as the user of the target VM works only where a process can take another user's
 * identity, so not on Windows. Such a user may not be able to read the native library directory
 * of this installation; the fallback then offers a readable copy of it.
 */
public class ImpersonationFallback {
    public static final boolean ENABLED = !AgentEnvironment.isWindows();

    public static class Result {
        /**
         * The copy to use instead of the original directory, or null if it could not be made.
         */
        public final File directory;
        /**
         * Where the copy was to be made, named in the error message if the attach still fails.
         */
        public final File fallbackFile;

        Result(File directory, File fallbackFile) {
            this.directory = directory;
            this.fallbackFile = fallbackFile;
        }
    }

    /**
     * Copies the files of the directory to a directory of the same name below the system temp
     * directory and makes the copy readable for every user.
     */
    public static Result forDirectory(File directory) {
        File fallbackDirectory = new File(new File(System.getProperty("java.io.tmpdir"), "zendeno_" + System.getProperty("user.name")),
                directory.getName());
        try {
            if (!fallbackDirectory.isDirectory() && !fallbackDirectory.mkdirs()) {
                return new Result(null, fallbackDirectory);
            }
            File[] files = directory.listFiles();
            if (files == null) {
                return new Result(null, fallbackDirectory);
            }
            for (File file : files) {
                if (file.isFile()) {
                    File copy = new File(fallbackDirectory, file.getName());
                    Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    copy.setReadable(true, false);
                    copy.setExecutable(true, false);
                }
            }
            for (File dir : new File[] {fallbackDirectory, fallbackDirectory.getParentFile()}) {
                dir.setReadable(true, false);
                dir.setExecutable(true, false);
            }
            return new Result(fallbackDirectory, fallbackDirectory);
        } catch (IOException | SecurityException e) {
            return new Result(null, fallbackDirectory);
        }
    }
}

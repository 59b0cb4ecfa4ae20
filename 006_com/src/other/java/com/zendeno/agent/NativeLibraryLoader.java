/*
 * Loads the native library. It tries each directory in a path-separator list, then
 * System.loadLibrary with the bare name, then the platform subdirectory of the agent base
 * directory, and returns on the first success.
 */
package com.zendeno.agent;

import java.io.File;
import java.util.StringTokenizer;

public class NativeLibraryLoader {
    public static final String LIBRARY_NAME = "jprofilerti";

    public static void load(String paths) {
        String libraryFileName = AgentEnvironment.getLibraryFileName("jprofilerti");
        StringTokenizer pathsTokenizer = new StringTokenizer(paths, File.pathSeparator);
        while (pathsTokenizer.hasMoreTokens()) {
            try {
                // Each token is a directory, and the platform-specific file name is appended to
                // it.
                String nameAndPath = pathsTokenizer.nextToken() + File.separator + libraryFileName;
                File libraryFile = new File(nameAndPath);
                System.load(libraryFile.getAbsolutePath());
                return;
            } catch (UnsatisfiedLinkError ex) {
                // Fallbacks start only after the last listed directory fails. An empty paths
                // string never enters the loop, so nothing is tried.
                if (!pathsTokenizer.hasMoreTokens()) {
                    try {
                        System.loadLibrary(LIBRARY_NAME);
                    } catch (UnsatisfiedLinkError ex1) {
                        try {
                            File agentBaseDir = AgentEnvironment.getAgentBaseDir();
                            if (agentBaseDir != null) {
                                String nameAndPath = agentBaseDir + File.separator + AgentEnvironment.getPlatformDescriptor() + File.separator + libraryFileName;
                                File libraryFile = new File(nameAndPath);
                                System.load(libraryFile.getAbsolutePath());
                                return;
                            }
                        } catch (UnsatisfiedLinkError ex2) {
                            // Only a failure of this last attempt becomes the error naming the
                            // library file.
                            throw new UnsatisfiedLinkError("Could not find " + libraryFileName + " in the native library path.");
                        }
                    }
                }
            }
        }
    }
}

/*
 * Loads the agent's native library by trying each directory of a path-separator-delimited list in
 * order, and stops at the first one where System.load succeeds. Only when the last directory fails
 * does it fall back, first to System.loadLibrary by bare name and then to a platform-specific
 * subdirectory of the agent base directory.
 */
package com.zendeno.agent;

import java.io.File;
import java.util.StringTokenizer;

public class NativeLibraryLoader {

    public static void loadNativeLibrary(String nativeLibraryPath){
        String fileName = AgentEnvironment.getLibraryFileName("jprofilerti");
        // An empty path yields no tokens, so the loop never runs and the method returns without
        // loading anything or trying a fallback.
        StringTokenizer st = new StringTokenizer(nativeLibraryPath, File.pathSeparator);
        while (st.hasMoreTokens()) {
            try {
                String path = st.nextToken() + File.separator + fileName;
                File file = new File(path);
                // System.load requires an absolute path, so relative entries in the list are
                // resolved against the working directory first.
                System.load(file.getAbsolutePath());
                return;
            }
            catch (UnsatisfiedLinkError e) {
                // Fallbacks run only when the failing entry is the last one; a failure on an
                // earlier entry just moves on to the next token.
                if (!st.hasMoreTokens()) {
                    try {
                        //System.loadLibrary checks familiar paths, such as java.library.path, too.
                        System.loadLibrary("jprofilerti");
                    }
                    catch (UnsatisfiedLinkError e2) {
                        try {
                            File baseDir = AgentEnvironment.getAgentBaseDir();
                            if (baseDir != null) {
                                String platformDescriptor = AgentEnvironment.getPlatformDescriptor(true);
                                String path = baseDir + File.separator + platformDescriptor + File.separator + fileName;
                                File file = new File(path);
                                System.load(file.getAbsolutePath());
                                return;
                            }
                        }
                        catch (UnsatisfiedLinkError e3) {
                            throw new java.lang.UnsatisfiedLinkError("Could not find " + fileName + " in the native library path.");
                        }
                    }
                    // Reached after System.loadLibrary succeeds, and also when the base directory
                    // is null, in which case nothing is loaded and no error is raised.
                    return;
                }
            }
        }
    }

}

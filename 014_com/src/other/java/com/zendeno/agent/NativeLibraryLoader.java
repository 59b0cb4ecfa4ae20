/*
 * Loads the agent's native library by trying each directory of a path-separator-delimited list in
 * turn and stopping at the first successful System.load. Only when the last directory fails does
 * it fall back to System.loadLibrary, and after that to a platform-specific subdirectory of the
 * agent base directory.
 */
package com.zendeno.agent;

import java.io.File;
import java.util.StringTokenizer;

public class NativeLibraryLoader {
    public static void load(String libraryPath) {
        String libraryFileName = AgentEnvironment.getLibraryFileName("jprofilerti");

        // On Unix "/a:/b" yields /a then /b; an empty path yields no tokens, so the loop never
        // runs and nothing is loaded or reported.
        for(StringTokenizer tokenizer = new StringTokenizer(libraryPath, File.pathSeparator); tokenizer.hasMoreTokens(); ) {
            String nextToken = tokenizer.nextToken();

            try {
                String nativeLibraryFileName = nextToken + File.separator + libraryFileName;
                File file = new File(nativeLibraryFileName);
                System.load(file.getAbsolutePath());
                break;
            } catch (UnsatisfiedLinkError linkError) {
                // The fallbacks run only after the final listed directory has failed.
                if (!tokenizer.hasMoreTokens()) {
                    try {
                        System.loadLibrary("jprofilerti");
                        break;
                    } catch (UnsatisfiedLinkError linkError2) {
                        try {
                            File agentBaseDir = AgentEnvironment.getAgentBaseDir();
                            // With no base directory the method returns without loading anything
                            // and without an error.
                            if (agentBaseDir != null) {
                                String nativeLibraryFileName =
                                        agentBaseDir + File.separator + AgentEnvironment.getPlatformDescriptor() + File.separator + libraryFileName;
                                File file = new File(nativeLibraryFileName);
                                System.load(file.getAbsolutePath());
                                break;
                            }
                        } catch (UnsatisfiedLinkError linkError3) {
                            // Only failure of this last attempt raises an error to the caller.
                            throw new UnsatisfiedLinkError("Could not find " + libraryFileName + " in the native library path.");
                        }
                    }
                }
            }
        }
    }
}

/*
 * Loads a native library by trying each entry of a path list, then the system library path, then a
 * platform subdirectory of the code directory.
 */
package com.zendeno.agent;

import java.io.File;
import java.util.StringTokenizer;

public class NativeLibraryLoader {
	public static final String LIB_NAME = "zendeno";
	public static final String TI_LIB_NAME = "jprofilerti";
	    
    public static void loadNativeLibrary(String libName, String libPath) {
    	// The platform-specific file name is used for explicit paths; loadLibrary below takes the
    	// plain name.
    	String mappedLibName = VmExitState.getLibraryFileName(libName);    	
        StringTokenizer st = new StringTokenizer(libPath, File.pathSeparator);
        while (st.hasMoreTokens()) {
        	try {
        		String pathName = new StringBuffer().append(st.nextToken()).append(File.separator).append(mappedLibName).toString();
        		System.load(new File(pathName).getAbsolutePath());
        		// Stops at the first path entry that loads.
        		break;
        	} catch (UnsatisfiedLinkError ex) {
        		// try the next path entry
        	}
        	
        	// The fallbacks run only after the last path entry has failed.
        	if (!st.hasMoreTokens()) {
        		try {
        			// no success with the path provided, let's try the default path
        			System.loadLibrary(libName);
        		} catch (UnsatisfiedLinkError ex2) {
        			// no success, try loading through the code directory
        			try {
        				File codeDir = VmExitState.getCodeDirectory();
        				// Without a code directory the method returns without a further attempt.
        				if (codeDir != null) {
                			String pathName = new StringBuffer().append(codeDir).append(File.separator)
                			.append(VmExitState.getPlatformName()).append(File.separator).append(mappedLibName).toString();
                			System.load(new File(pathName).getAbsolutePath());
        				}
        			} catch (UnsatisfiedLinkError ex3) {
        				// Reports the mapped file name, not the plain library name.
        				throw new UnsatisfiedLinkError(new StringBuffer()
        					.append("Could not find ").append(mappedLibName).append(" in the native library path.").toString());
        			}        			
        		}
        	}
        }
    }	
}

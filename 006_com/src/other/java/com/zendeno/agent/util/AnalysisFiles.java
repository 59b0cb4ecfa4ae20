/*
 * Checks for and deletes a snapshot's analysis data, which sits beside snapshot path P as
 * directory P.analysis or as archive P.analysis.tar or P.analysis.tar.gz.
 */
package com.zendeno.agent.util;

import java.io.File;

public class AnalysisFiles {
	
	public static final String mainDataName = "main.dat";
	public static final String checkDataName = "check.dat";
	public static final String tarSuffix = ".tar";
	public static final String gzSuffix = ".gz";
	public static final String analysisSuffix = ".analysis";
	public static final String jpinstlsName = "jpinstls";
	public static final String mapDataName = "map.dat";
	public static final String outgoingDataName = "outgoing.dat";

	/**
	 * The directory is removed only if it contains a jpinstls subdirectory; both archives are
	 * deleted whenever they exist, and failed deletions are ignored.
	 */
	public static void cleanAnalysis(File snapshotFile) {
		if(snapshotFile == null)
			return;
		File dir = new File(snapshotFile.getAbsolutePath() + analysisSuffix);
		if(dir.isDirectory() && new File(dir, jpinstlsName).isDirectory())
			deleteRecursively(dir);
		File tmpFile = new File(dir.getAbsolutePath() + tarSuffix);
		if(tmpFile.isFile())
			tmpFile.delete();
		File tmpFile2 = new File(tmpFile.getAbsolutePath() + gzSuffix);
		if(tmpFile2.isFile())
			tmpFile2.delete();
		
	}

	/**
	 * True for a directory holding both main.dat and check.dat, or for either archive;
	 * snapshotFile must not be null.
	 */
	public static boolean hasAnalysis(File snapshotFile) {
		File dir = new File(snapshotFile.getAbsolutePath() + analysisSuffix);
		if(dir.isDirectory() && new File(dir, mainDataName).exists() && new File(dir, checkDataName).exists())
			return true;
		File tmpFile = new File(dir.getAbsolutePath() + tarSuffix);
		if(tmpFile.isFile())
			return true;
		File tmpFile2 = new File(tmpFile.getAbsolutePath() + gzSuffix);
		if(tmpFile2.isFile())
			return true;
		return false;
	}

	/**
	 * listFiles returns null for a non-directory or on an I/O error, and then nothing is deleted.
	 */
	public static void deleteContents(File dir) {
		File files[] = dir.listFiles();
		if(files == null)
			return;

		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if(file.isDirectory()) {
				deleteRecursively(file);
				file.delete();
			} else file.delete();
		}
	}

	/**
	 * The result reports only whether dir itself was deleted, so it is false if any child
	 * survived.
	 */
	public static boolean deleteRecursively(File dir) {
		deleteContents(dir);

		return dir.delete();
	}
}

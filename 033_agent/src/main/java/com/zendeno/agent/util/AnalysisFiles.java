/*
 * Manages the analysis data kept beside a main file at three derived paths: a directory named
 * after the main file plus ".analysis", and that directory path plus ".tar" and plus ".tar.gz".
 * hasAnalysisData reports whether any usable form exists, and cleanAnalysis removes them through
 * the recursive delete helpers, which ignore individual delete results.
 */
package com.zendeno.agent.util;

import java.io.File;

public class AnalysisFiles
{
    public static final String MAIN_FILE_NAME = "main.dat";
    public static final String CHECK_FILE_NAME = "check.dat";
    public static final String TAR_SUFFIX = ".tar";
    public static final String GZ_SUFFIX = ".gz";
    public static final String ANALYSIS_SUFFIX = ".analysis";
    public static final String INSTALL_DIR_NAME = "jpinstls";
    public static final String MAP_FILE_NAME = "map.dat";
    public static final String OUTGOING_FILE_NAME = "outgoing.dat";

    public static void cleanAnalysis(File mainFile)
    {
        if (mainFile == null)
        {
            return;
        }
        // For /data/app.jar this gives /data/app.jar.analysis, so the tar and gz paths below
        // become /data/app.jar.analysis.tar and /data/app.jar.analysis.tar.gz.
        File analysisDir = new File(mainFile.getAbsolutePath()+ANALYSIS_SUFFIX);
        if (analysisDir.isDirectory())
        {
            // The directory is removed only when it holds a jpinstls subdirectory, but the tar and
            // gz files are deleted either way.
            if (new File(analysisDir, INSTALL_DIR_NAME).isDirectory())
            {
                AnalysisFiles.deleteRecursively(analysisDir);
            }
        }
        File tar = new File(analysisDir.getAbsolutePath()+TAR_SUFFIX);
        if (tar.isFile())
        {
            tar.delete();
        }
        File gz = new File(tar.getAbsolutePath()+GZ_SUFFIX);
        if (gz.isFile())
        {
            gz.delete();
        }
    }

    public static boolean hasAnalysisData(File mainFile)
    {
        // Precondition: mainFile must not be null, since it is dereferenced at once.
        File analysisDir = new File(mainFile.getAbsolutePath()+ANALYSIS_SUFFIX);
        if (analysisDir.isDirectory())
        {
            // An unpacked directory counts only if both main.dat and check.dat exist in it;
            // otherwise the packed forms are tried in turn.
            if (new File(analysisDir, MAIN_FILE_NAME).exists() &&
                new File(analysisDir, CHECK_FILE_NAME).exists())
            {
                return true;
            }
        }
        File tar = new File(analysisDir.getAbsolutePath()+TAR_SUFFIX);
        if (tar.isFile())
        {
            return true;
        }
        File gz = new File(tar.getAbsolutePath()+GZ_SUFFIX);
        if (gz.isFile())
        {
            return true;
        }
        return false;
    }

    public static void deleteContents(File directory)
    {
        File[] files = directory.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read, and then
        // nothing is deleted.
        if (files == null)
        {
            return;
        }
        for (int i = 0; i < files.length; i++)
        {
            File file = files[i];
            if (file.isDirectory())
            {
                deleteRecursively(file);
                file.delete();
            }
            else
            {
                file.delete();
            }
        }
    }

    public static boolean deleteRecursively(File directory)
    {
        deleteContents(directory);
        // Returns true only if the directory itself is gone; any child that could not be deleted
        // leaves it non-empty, and then this delete fails.
        return directory.delete();
    }
}

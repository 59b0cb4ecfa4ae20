/*
 * Records where the current user's hsperfdata directory lives and whether it can be read, for
 * storing as XML attributes and reading back. refresh fills the fields from the local file system
 * and returns this; writeTo and the IXMLElement constructor use the same four attribute names.
 * Status travels as the string value of PerfDataStatus.
 */
package com.zendeno.cli;

import com.zendeno.attach.AgentJar;
import com.zendeno.platform.PlatformDetector;

import java.io.File;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.XMLElement;

public class PerfData {
    public static final String PERF_DATA_DIR = "perfDataDir";
    public static final String PERF_DATA_TEMP_DIR = "perfDataTempDir";
    public static final String PERF_DATA_STATUS = "perfDataStatus";
    public static final String PERF_DATA_FILE_COUNT = "perfDataFileCount";

    private String tempDir;
    private String dir;
    private PerfDataStatus status = PerfDataStatus.UNKNOWN;
    private int fileCount;

    public PerfData() {
    }

    /**
     * Missing attributes give null paths, UNKNOWN status and a count of 0; a count that is not an
     * integer also becomes 0.
     */
    public PerfData(IXMLElement elem) {
        dir = elem.getAttribute(PERF_DATA_DIR, null);
        tempDir = elem.getAttribute(PERF_DATA_TEMP_DIR, null);
        status = PerfDataStatus.fromValue(elem.getAttribute(PERF_DATA_STATUS, ""));
        try {
            fileCount = Integer.parseInt(elem.getAttribute(PERF_DATA_FILE_COUNT, "0"));
        }
        catch (NumberFormatException ex) {
            fileCount = 0;
        }
    }

    /**
     * Status starts at OK and is downgraded: a missing directory gives NO_DIRECTORY, or
     * PARENT_NO_DIRECTORY when its parent is missing too, and an existing directory that cannot be
     * listed gives NOT_ACCESSIBLE. fileCount changes only when listing succeeds and otherwise
     * keeps its previous value.
     */
    public PerfData refresh() {
        dir = getHsperfDataPath();
        tempDir = AgentJar.getTmpDir();
        File hsperfdataFile = new File(dir);
        status = PerfDataStatus.OK;
        if (!hsperfdataFile.isDirectory()) {
            status = PerfDataStatus.NO_DIRECTORY;
            File parentFile = hsperfdataFile.getParentFile();
            if (parentFile != null && !parentFile.isDirectory()) {
                status = PerfDataStatus.PARENT_NO_DIRECTORY;
            }
        }
        else {
            File[] perfDataEntries = hsperfdataFile.listFiles();
            if (perfDataEntries == null) {
                status = PerfDataStatus.NOT_ACCESSIBLE;
            }
            else {
                fileCount = perfDataEntries.length;
            }
        }
        return this;
    }

    public PerfDataStatus getStatus() {
        return status;
    }

    public String getTempDir() {
        return tempDir;
    }

    public String getDir() {
        return dir;
    }

    public int getFileCount() {
        return fileCount;
    }

    public void writeTo(XMLElement elem) {
        elem.setAttribute(PERF_DATA_DIR, dir);
        elem.setAttribute(PERF_DATA_TEMP_DIR, tempDir);
        elem.setAttribute(PERF_DATA_STATUS, status.toString());
        elem.setAttribute(PERF_DATA_FILE_COUNT, String.valueOf(fileCount));
    }

    /**
     * Builds <temp dir><separator>hsperfdata_<user>, adding the separator only when the temp dir
     * does not already end in / or \; for example /tmp gives /tmp/hsperfdata_<user>.
     */
    public static String getHsperfDataPath() {
        StringBuilder hsperfdata = new StringBuilder();
        String tempPath = AgentJar.getTmpDir();
        hsperfdata.append(tempPath);
        if (tempPath != null && !tempPath.endsWith("/") && !tempPath.endsWith("\\")) {
            hsperfdata.append(File.separator);
        }
        hsperfdata.append("hsperfdata_");
        hsperfdata.append(getCurrentUser());
        return hsperfdata.toString();
    }

    private static String getCurrentUser() {
        // The environment comes first, USERNAME on Windows and USER elsewhere, then the user.name
        // property when the variable is unset or empty.
        String user = System.getenv(PlatformDetector.isWindows() ? "USERNAME" : "USER");
        if (user == null || user.isEmpty()) {
            user = System.getProperty("user.name");
        }
        return user;
    }
}

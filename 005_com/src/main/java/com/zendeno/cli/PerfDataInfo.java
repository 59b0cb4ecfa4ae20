/*
 * Works out where the current user's HotSpot perf data directory should be, whether that directory
 * exists and can be listed, and how many entries it holds, and carries these facts through XML
 * attributes. refresh() fills the fields from the running JVM's temp dir and user name. save()
 * writes them out, and the element constructor reads them back, with null or zero for absent
 * attributes.
 */
package com.zendeno.cli;

import com.zendeno.attach.hotspot.HsperfdataProvider;
import com.zendeno.probe.SystemEnvironment;

import java.io.File;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.XMLElement;

/**
 * DTO to store information about the perf data directory.
 */
public class PerfDataInfo {

    public static final String DIR_ATTR = "perfDataDir";
    public static final String TEMP_DIR_ATTR = "perfDataTempDir";
    public static final String STATUS_ATTR = "perfDataStatus";
    public static final String FILE_COUNT_ATTR = "perfDataFileCount";
    public static final String USER_NAME_ATTR = "perfDataUserName";

    private PerfDataStatus status;
    private String dir;
    private String tempDir;
    private String userName;
    private int fileCount;

    public PerfDataInfo() {
        // Until refresh() runs, the other fields stay null or zero.
        status = PerfDataStatus.UNKNOWN;
    }

    public PerfDataInfo(IXMLElement element) {
        dir = element.getAttribute(DIR_ATTR, null);
        tempDir = element.getAttribute(TEMP_DIR_ATTR, null);
        userName = element.getAttribute(USER_NAME_ATTR, null);
        status = PerfDataStatus.fromValue(element.getAttribute(STATUS_ATTR, ""));
        // A missing count attribute, or a non-numeric one such as "abc", leaves fileCount at 0.
        try {
            fileCount = Integer.parseInt(element.getAttribute(FILE_COUNT_ATTR, "0"));
        }
        catch (NumberFormatException nfe) {
            fileCount = 0;
        }
    }

    public PerfDataInfo refresh() {
        dir = defaultDir();
        tempDir = HsperfdataProvider.getTempDir().getAbsolutePath();
        userName = System.getProperty("user.name");

        File perfDataDirFile = new File(dir);
        // Starts as OK and is only lowered by the checks below; a missing directory whose parent
        // is not a directory either reports PARENT_NO_DIRECTORY in preference to NO_DIRECTORY.
        status = PerfDataStatus.OK;

        if (!perfDataDirFile.isDirectory()) {
            status = PerfDataStatus.NO_DIRECTORY;
            if (perfDataDirFile.getParentFile() != null && !perfDataDirFile.getParentFile().isDirectory()) {
                status = PerfDataStatus.PARENT_NO_DIRECTORY;
            }
        }
        else {
            File[] files = perfDataDirFile.listFiles();
            // listFiles returns null when the directory cannot be listed, so in that case and in
            // both missing-directory cases fileCount keeps its earlier value.
            if (files == null) {
                status = PerfDataStatus.NOT_ACCESSIBLE;
            }
            else {
                fileCount = files.length;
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

    public boolean isCurrentUser() {
        // True when the stored name is null, blank or "?", the same test defaultUserName uses
        // before it falls back to the environment.
        return isBlank(userName);
    }

    public String getUserName() {
        return userName;
    }

    public int getFileCount() {
        return fileCount;
    }

    public void save(XMLElement xmlElement) {
        xmlElement.setAttribute(DIR_ATTR, dir);
        xmlElement.setAttribute(TEMP_DIR_ATTR, tempDir);
        xmlElement.setAttribute(USER_NAME_ATTR, userName);
        xmlElement.setAttribute(STATUS_ATTR, status.toString());
        xmlElement.setAttribute(FILE_COUNT_ATTR, String.valueOf(fileCount));
    }

    public static String defaultDir() {
        StringBuilder sb = new StringBuilder();
        sb.append(HsperfdataProvider.getTempDir().getAbsolutePath());
        sb.append(File.separator);
        // For example, a temp dir of /tmp and a user dev give /tmp/hsperfdata_dev.
        sb.append("hsperfdata_");
        sb.append(defaultUserName());
        return sb.toString();
    }

    private static String defaultUserName() {
        String userName = System.getProperty("user.name");
        // When user.name is null, blank or "?", USERNAME on Windows or USER elsewhere is used if
        // it is non-empty; otherwise the property value is returned as it is, which may be null.
        if (isBlank(userName)) {
            String envName = SystemEnvironment.isWindows() ? "USERNAME" : "USER";
            String envUserName = System.getenv(envName);
            if (envUserName != null && !envUserName.isEmpty()) {
                return envUserName;
            }
        }
        return userName;
    }

    private static boolean isBlank(String s) {
        // Trims before both checks, so " ? " also counts as blank.
        return s == null || s.trim().isEmpty() || s.trim().equals("?");
    }

}

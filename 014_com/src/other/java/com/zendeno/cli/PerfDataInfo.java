/*
 * Snapshot of the current user's hsperfdata directory: its path, the attach temp directory, a
 * status and an entry count. refresh fills the values from the filesystem. The XML constructor
 * reads them from the four attributes that writeXml emits, so a value written by one side can be
 * read back by the other.
 */
package com.zendeno.cli;

import com.zendeno.attach.AttachPaths;
import com.zendeno.platform.PlatformUtils;

import java.io.File;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Element;

public class PerfDataInfo {

    public static final String DIR_ATTR = "perfDataDir";
    public static final String TEMP_DIR_ATTR = "perfDataTempDir";
    public static final String STATUS_ATTR = "perfDataStatus";
    public static final String FILE_COUNT_ATTR = "perfDataFileCount";

    private PerfDataStatus status = PerfDataStatus.UNKNOWN;
    private String tempDir;
    private String dir;
    private int fileCount;

    public PerfDataInfo() {}

    /**
     * A missing or non-numeric count becomes 0, and an unrecognised status becomes UNKNOWN.
     */
    public PerfDataInfo(Element element) throws XMLStreamException {
        dir = element.getAttribute(DIR_ATTR);
        tempDir = element.getAttribute(TEMP_DIR_ATTR);

        status = PerfDataStatus.fromValue(element.getAttribute(STATUS_ATTR));
        try {
            fileCount = Integer.parseInt(element.getAttribute(FILE_COUNT_ATTR));
        }
        catch(NumberFormatException e) {
            fileCount = 0;
        }
    }

    // Recomputes the values for the current user and returns this
    public PerfDataInfo refresh() {
        dir = getPerfDataDirPath();
        tempDir = AttachPaths.queryTempDir();

        File perfDataDir = new File(dir);
        PerfDataInfo info = this;
        // Starts as OK. A missing directory gives NO_DIRECTORY, or PARENT_NO_DIRECTORY if its
        // parent is also missing. An existing directory whose listing fails gives NOT_ACCESSIBLE.
        status = PerfDataStatus.OK;
        if(!perfDataDir.isDirectory()) {
            status = PerfDataStatus.NO_DIRECTORY;
            if (perfDataDir.getParentFile() != null && !perfDataDir.getParentFile().isDirectory()) {
                status = PerfDataStatus.PARENT_NO_DIRECTORY;
            }
        }
        else {
            File[] files = perfDataDir.listFiles();
            if(files == null) {
                status = PerfDataStatus.NOT_ACCESSIBLE;
            }
            else {
                // Counts every entry in the directory.
                fileCount = files.length;
            }
        }

        return info;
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

    public void writeXml(XMLStreamWriter w) throws XMLStreamException {
        w.writeAttribute(DIR_ATTR, dir);
        w.writeAttribute(TEMP_DIR_ATTR, tempDir);
        w.writeAttribute(STATUS_ATTR, status.toString());
        w.writeAttribute(FILE_COUNT_ATTR, String.valueOf(fileCount));
    }

    public static String getPerfDataDirPath() {
        StringBuilder sb = new StringBuilder();
        String baseDir = AttachPaths.queryTempDir();
        sb.append(baseDir);
        // A separator is added only when the base does not already end in / or \. For example,
        // "/tmp" becomes "/tmp/hsperfdata_<user>", while "/tmp/" gets no extra separator.
        boolean hasSep = baseDir != null && (baseDir.endsWith("/") || baseDir.endsWith("\\"));
        if(baseDir != null && !hasSep) {
            sb.append(File.separator);
        }
        sb.append("hsperfdata_");
        // The user name comes from USERNAME on Windows and from USER elsewhere.
        sb.append(System.getenv(PlatformUtils.current.isWindows() ? "USERNAME" : "USER"));
        return sb.toString();
    }
}

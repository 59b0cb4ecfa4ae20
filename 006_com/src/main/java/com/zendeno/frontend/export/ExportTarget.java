/*
 * Immutable pair of an output file and a ReportFormat, made by the export file chooser and handed
 * to writeOutput and to ExportListener.onExported.
 */
package com.zendeno.frontend.export;

import java.io.File;

public class ExportTarget {
    private File file;
    private ReportFormat format;
    
    public ExportTarget(File file, ReportFormat format) {
        this.file = file;
        this.format = format;
    }
    
    public File getFile() {
        return file;
    }
    
    public ReportFormat getFormat() {
        return format;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("file: "); sb.append(file.getPath());
        // For example, file "out.csv" gives "file: out.csv, format: " followed by the format's own
        // toString.
        sb.append(", "); sb.append("format: "); sb.append(format.toString());
        return sb.toString();
    }
}

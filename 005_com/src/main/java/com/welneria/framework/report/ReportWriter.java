package com.welneria.framework.report;

import com.welneria.framework.image.ExportUtils;

import java.io.File;
import java.io.PrintWriter;

/**
 * Writes the parts of HTML reports.
 */
public class ReportWriter {

    /**
     * Copies the class path resource into the report folder, unless it is there already.
     */
    public static void copyResource(String resourceName, File dir) {
        ExportUtils.exportResource(resourceName, dir);
    }

    /**
     * Writes an img tag for an image copied with copyResource.
     */
    public static void writeImage(PrintWriter out, String resourceName, int width, int height, boolean nbsp) {
        ExportUtils.writeImageTag(out, resourceName, width, height, nbsp);
    }
}

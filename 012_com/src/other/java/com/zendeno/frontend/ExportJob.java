/*
 * Holds one parsed job, with its name, options and output file, and turns it into an ExportRequest
 * by choosing an export format.
 */
package com.zendeno.frontend;

import com.zendeno.frontend.view.BaseGraphPanel;
import com.zendeno.frontend.view.ExportRequest;
import com.zendeno.frontend.view.ExportRequest.ExportFormat;

import java.io.File;
import java.util.Properties;

public class ExportJob {

    private String name;
    private Properties options;
    private File outputFile;

    public ExportJob(String name, Properties options, File outputFile) {
        this.name = name;
        this.options = options;
        this.outputFile = outputFile;
    }

    public String getName() {
        return name;
    }

    public File getOutputFile() {
        return outputFile;
    }

    public Properties getOptions() {
        return options;
    }

    public String toString() {
        return "name: " + name + ", options: " + options + ", output file: " + outputFile;
    }

    /**
     * The format comes from a "format" option or, failing that, from the text after the last dot
     * of the output path. For example, report.HTML gives HTML, which is lower-cased to html before
     * lookup. No dot, or no matching format, prints an error and returns null.
     */
    public ExportRequest createExporter() {
        String exportFormat = options.getProperty("format");
        if (exportFormat == null) {
            String path = outputFile.getPath();
            int dotIndex = path.lastIndexOf(".");
            if (dotIndex == -1) {
                System.err.println("Cannot deduce export format from file name \"" + path + "\".\nPlease use the -format option to specify the output format.");
                return null;
            }
            exportFormat = path.substring(dotIndex + 1);
        }

        ExportFormat format = findExportFormat(exportFormat.toLowerCase());
        if (format == null) {
            System.err.println("Unknown export format \"" + exportFormat + "\".");
            return null;
        }
        return new ExportRequest(outputFile, format);
    }

    private ExportFormat findExportFormat(String name) {
        for (ExportFormat format : BaseGraphPanel.FORMATS) {
            // The match is exact against each format's extension, so the caller passes the name
            // already lower-cased; the first match in BaseGraphPanel.FORMATS wins.
            if (format.getExtension().equals(name)) {
                return format;
            }
        }
        return null;
    }

}

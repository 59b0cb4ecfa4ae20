/*
 * Holds one export target parsed from the command line: a target name, its option properties and
 * an output file. createExporter takes the format from the "format" option, or else from the
 * output file's extension. It lowercases that text and matches it against the ExportFormat file
 * extensions. If no format can be found, it prints an error and returns null instead of a
 * FileExport.
 */
package com.zendeno.frontend;

import com.zendeno.cli.CommandLine;
import com.zendeno.frontend.menu.display.FileExport;
import com.zendeno.settings3.ExportFormat;

import java.io.File;
import java.util.Properties;

public class ExportTarget {
    private String name;
    private Properties options;
    private File outputFile;

    public ExportTarget(String name, Properties options, File outputFile) {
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

    @Override
    public String toString() {
        return "name: " + name + ", options: " + options + ", output file: " + outputFile;
    }

    public FileExport createExporter() {
        String formatString = options.getProperty("format");
        if (formatString == null) {
            String fileName = outputFile.getPath();
            // Example: "/tmp/report.HTML" gives "HTML", which becomes "html" before lookup. A path
            // with no dot, such as "report", prints the deduction error and returns null.
            int extPos = fileName.lastIndexOf(".");
            if (extPos == -1) {
                CommandLine.printError(FrontendMessages.buildText("export.format.file.name.error.console", "Cannot deduce export format from file name \"{0}\".\nPlease use the -format option to specify the output format.").format(fileName));
                return null;
            }
            formatString = fileName.substring(extPos + 1);
        }

        ExportFormat exportFormat = findFormat(formatString.toLowerCase());
        if (exportFormat == null) {
            CommandLine.printError(FrontendMessages.getMessage("unknown.export.format.0.console", formatString));
            return null;
        }

        return new FileExport(outputFile, exportFormat);
    }

    private ExportFormat findFormat(String formatString) {
        // This is a linear search that returns the first format whose extension equals the already
        // lowercased text exactly, or null when none does.
        for (ExportFormat exportFormat : ExportFormat.values()) {
            if (exportFormat.getFileExtension().equals(formatString)) {
                return exportFormat;
            }
        }
        return null;
    }
}

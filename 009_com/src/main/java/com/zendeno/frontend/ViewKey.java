/*
 * One export target from the command line: a view name, its option properties and an output file.
 * createExporter turns it into a FileExporter. It takes the format from the "format" option, or
 * else from the output file's extension, and looks the format up among the ExportFormat
 * extensions. A missing or unknown format prints a console error and returns null.
 */
package com.zendeno.frontend;

import com.zendeno.cli.CliParser;
import com.zendeno.frontend.export.output.FileExporter;
import com.zendeno.model.export.ExportFormat;

import java.io.File;
import java.util.Properties;

public class ViewKey {
    private String name;
    private Properties options;
    private File outputFile;

    public ViewKey(String name, Properties options, File outputFile) {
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

    public FileExporter createExporter() {
        String format = options.getProperty("format");
        // Without a format option, the text after the last dot of the path is used:
        // "out/report.HTML" gives "HTML", which is lowercased to "html" below. A path without any
        // dot prints an error and returns null.
        if (format == null) {
            String path = outputFile.getPath();
            int envIndex = path.lastIndexOf(".");
            if (envIndex == -1) {
                CliParser.printError(FrontendMessages.buildText("export.format.file.name.error.console",
                        "Cannot deduce export format from file name \"{0}\".\nPlease use the -format option to specify the output format.").format(path));
                return null;
            } else {
                format = path.substring(envIndex + 1);
            }
        }

        // The name is lowercased before the lookup, so it can match only an extension written in
        // lowercase.
        ExportFormat outputFormat = findFormat(format.toLowerCase());
        if (outputFormat == null) {
            CliParser.printError(FrontendMessages.getMessage("unknown.export.format.0.console", format));
            return null;
        }

        FileExporter exporter = new FileExporter(outputFile, outputFormat);
        return exporter;
    }

    private ExportFormat findFormat(String formatName) {
        for (ExportFormat outputFormat : ExportFormat.values()) {
            // Returns the first format whose extension equals the name exactly, or null when none
            // matches.
            if (outputFormat.getExtension().equals(formatName)) {
                return outputFormat;
            }
        }

        return null;
    }
}

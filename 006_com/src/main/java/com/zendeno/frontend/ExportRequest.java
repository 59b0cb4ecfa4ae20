/*
 * Holds one export's view name, its option Properties and its output file. createWriter chooses a
 * ReportFormat from the "format" option or, failing that, from the output file's suffix. It pairs
 * that format with the file in an ExportTarget. When no format can be found it prints a message
 * and returns null.
 */
package com.zendeno.frontend;

import com.zendeno.frontend.export.ExportTarget;
import com.zendeno.frontend.export.ExportView;
import com.zendeno.frontend.export.ReportFormat;

import java.io.File;
import java.util.Properties;

public class ExportRequest
{
    private String name;
    private Properties options;
    private File outputFile;

    public ExportRequest(String viewName, Properties params, File saveFile)
    {
        this.name = viewName;
        this.options = params;
        this.outputFile = saveFile;
    }

    public String getName()
    {
        return name;
    }

    public File getOutputFile()
    {
        return outputFile;
    }

    public Properties getOptions()
    {
        return options;
    }
    
    @Override
    public String toString()
    {
        return "name: " + name + ", options: " + options + ", output file: " + outputFile;
    }

    public ExportTarget createWriter()
    {
        // An explicit format option takes precedence over the file suffix.
        String typeString = options.getProperty("format");
        if (typeString == null)
        {
            String fileName = outputFile.getPath();
            // Example: "out/report.HTML" gives the suffix "HTML", which is lower-cased below to
            // "html". A name with no dot at all gets a message and null.
            int index = fileName.lastIndexOf(".");
            if (index == -1)
            {
                System.err.println("Cannot deduce export format from file name \"" + fileName + "\".\n" +
                                   "Please use the -format option to specify the output format.");
                return null;
            }

            String suffix = fileName.substring(index + 1);
            typeString = suffix;
        }
        // Lower-casing lets "HTML" or "Html" match a lower-case extension.
        ReportFormat reportFormat = findFormat(typeString.toLowerCase());
        if (reportFormat == null)
        {
            System.err.println("Unknown export format \"" + typeString + "\".");
            return null;
        }
        return new ExportTarget(outputFile, reportFormat);
    }

    private ReportFormat findFormat(String typeString)
    {
        // Matches the lower-cased type exactly, and the first matching format in
        // ExportView.FORMATS wins.
        for (ReportFormat format : ExportView.FORMATS)
        {
            if (format.getExtension().equals(typeString))
            {
                return format;
            }
        }
        return null;
    }
}

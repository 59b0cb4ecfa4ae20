/*
 * Report format for CSV export with the single extension "csv", which ReportFormat also uses as
 * the name and format id.
 */
package com.zendeno.frontend.export;

import com.zendeno.settings.ExportFormatClass;

public class CsvFormat extends ReportFormat {

    private static final String EXTENSION = "csv";
    private static final String DESCRIPTION = "Comma separated values";

    public CsvFormat() {
        super(EXTENSION, DESCRIPTION);
    }

    public ExportFormatClass getFormatClass() {
        return ExportFormatClass.FORMAT_CLASS_CSV;
    }
    
    public String getExtension() {
        return EXTENSION;
    }

    public String toString() {
        return "CSV";
    }

}

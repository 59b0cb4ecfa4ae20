/*
 * Report format for HTML export with the single extension "html", which ReportFormat also uses as
 * the name and format id.
 */
package com.zendeno.frontend.export;

import com.zendeno.settings.ExportFormatClass;

public class HtmlFormat extends ReportFormat {

    private static final String EXTENSION = "html";
    private static final String DESCRIPTION = "Hypertext markup files";

    public HtmlFormat() {
        super(EXTENSION, DESCRIPTION);
    }

    public ExportFormatClass getFormatClass() {
        return ExportFormatClass.FORMAT_CLASS_HTML;
    }

    public String getExtension() {
        return EXTENSION;
    }

    public String toString() {
        return "HTML";
    }

}

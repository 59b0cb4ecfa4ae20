/*
 * Report format for XML export with the single extension "xml", which ReportFormat also uses as
 * the name and format id.
 */
package com.zendeno.frontend.export;

import com.zendeno.settings.ExportFormatClass;

public class XmlFormat extends ReportFormat {

    private static final String EXTENSION = "xml";
    private static final String DESCRIPTION = "XML files";

    public XmlFormat() {
        super(EXTENSION, DESCRIPTION);
    }

    public ExportFormatClass getFormatClass() {
        return ExportFormatClass.FORMAT_CLASS_XML;
    }

    public String getExtension() {
        return EXTENSION;
    }

    public String toString() {
        return "XML";
    }

}

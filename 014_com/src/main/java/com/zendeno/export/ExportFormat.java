/*
 * Lists the formats a view can be exported to. Each constant carries its XML value, display name,
 * file extensions, description, suffix, whether the exported file is opened afterwards, and an
 * HTML help text. It connects to the framework through Labeled and XmlEnum: getXMLValue and
 * getXMLEnums let settings code store a format by its XML value and map it back, while getLabel
 * supplies the help text.
 */
package com.zendeno.export;

import com.welneria.framework.util.Labeled;
import com.welneria.framework.util.XmlEnum;

public enum ExportFormat implements Labeled, XmlEnum {
    /**
     * The sixth argument is opensAfterExport: false for HTML and true for CSV, XML and PROPERTIES.
     */
    HTML("html", "HTML", "html", "Hypertext markup files", "html", false,
            "The view data is exported to HTML in a way that matches the appearance in the GUI. " +
                    "Next to the HTML file, image files are written to a subdirectory <tt>zendeno_images</tt>. " +
                    "The exported file is opened with the default web browser." +
                    "<p>Use this export mode for printing a view.</p>"),
    CSV("csv", "CSV", "csv", "Comma separated values", "csv", true,
            "CSV data suitable for Microsoft Excel is written to a file. " +
                    "The exported file is opened in the default application for CSV." +
                    "<p> When using Microsoft Excel, <b>CSV is not a stable format</b>. Microsoft Excel on " +
                    "Windows takes the separator character from the regional settings. " +
                    "ZendeNo uses a semicolon as the separator in locales that use a comma as a " +
                    "decimal separator and a comma in locales that use a dot as a decimal separator. " +
                    "You can override this default separator if your locale is configured differently.</p>"),
    XML("xml", "XML", "xml", "XML files", "xml", true,
            "XML data with a self-explanatory format is written to a file in UTF-8 format. " +
                    "The exported file is opened in the default application for CSV."),
    PROPERTIES("properties", "Properties", "properties", "Property file", "properties", true,
            "The exported data contains key-value pairs with data from the view. The file is written in UTF-8 format.");


    private String xmlValue;
    private final String displayName;
    private final String[] extensions;
    private final String description;
    private final String suffix;
    private boolean opensAfterExport;
    private String helpText;

    /**
     * Wraps a single extension in a one-element array. Every constant here uses this constructor,
     * so each has an entry at index 0.
     */
    ExportFormat(final String xmlValue, final String displayName, final String extension, final String description,
            final String suffix, final boolean opensAfterExport, final String helpText) {
        this(xmlValue, displayName, new String[]{extension}, description, suffix, opensAfterExport, helpText);
    }

    ExportFormat(final String xmlValue, final String displayName, final String[] extensions, final String description,
            final String suffix, final boolean opensAfterExport, final String helpText) {
        this.xmlValue = xmlValue;
        this.displayName = displayName;
        this.extensions = extensions;
        this.description = description;
        this.suffix = suffix;
        this.opensAfterExport = opensAfterExport;
        this.helpText = helpText;
    }

    public String[] getExtensions() {
        return extensions;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The first entry of extensions. For the constants here that is the single extension passed
     * in, for example "csv" for CSV.
     */
    public String getDefaultExtension() {
        return extensions[0];
    }

    /**
     * The display extension comes from the suffix field, not from extensions, even though both
     * hold the same text for every constant here.
     */
    public String getDisplayExtension() {
        return getSuffix();
    }

    public String getSuffix() {
        return suffix;
    }

    public boolean isOpensAfterExport() {
        return opensAfterExport;
    }

    @Override
    public String getXMLValue() {
        return xmlValue;
    }

    /**
     * The Labeled label is the long HTML help text. The short display name comes from toString
     * instead.
     */
    @Override
    public String getLabel() {
        return helpText;
    }

    /**
     * values() returns a new array on each call, so a caller can change the result without
     * affecting the enum.
     */
    public ExportFormat[] getValues() {
        return values();
    }

    @Override
    public String toString() {
        return displayName;
    }

    /**
     * Gives XmlEnum the full set of constants to match a stored XML value against.
     */
    @Override
    public Enum[] getXMLEnums() {
        return getValues();
    }

}

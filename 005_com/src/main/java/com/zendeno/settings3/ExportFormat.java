/*
 * Lists four export formats. Each one bundles a key, a localized label, a one-element extension
 * array, two more strings, an open-after-export flag and a long localized description. The
 * MessageBundle lookups in the constant declarations run once, when the enum class is initialized.
 * The enum meets NamedEnum through getKey and getValues, and Describable through describe.
 * ExportOptions passes these constants to writeEnum and readEnum when it saves the format chosen
 * for each view.
 */
package com.zendeno.settings3;

import com.welneria.framework.listener.Describable;
import com.welneria.framework.listener.NamedEnum;
import com.zendeno.backend.MessageBundle;

public enum ExportFormat
        implements Describable,
        NamedEnum {
    /**
     * The arguments map in order to id, label, the single extension, the value kept in
     * fileExtension, the value kept in extension, openAfterExport and description. HTML is the
     * only constant whose openAfterExport is false.
     */
    HTML("html", MessageBundle.getMessage("export.format.html"), "html", MessageBundle.getMessage("export.format.description.html"), "html", false, MessageBundle.getText("export.format.html", "The view data is exported to HTML in a way that matches the appearance in the GUI. Next to the HTML file, image files are written to a subdirectory <tt>zendeno_images</tt>. The exported file is opened with the default web browser.<p>Use this export mode for printing a view.</p>")),
    CSV("csv", MessageBundle.getMessage("export.format.csv"), "csv", MessageBundle.getMessage("export.format.description.csv"), "csv", true, MessageBundle.getText("export.format.csv", "CSV data suitable for Microsoft Excel is written to a file. The exported file is opened in the default application for CSV.<p> When using Microsoft Excel, <b>CSV is not a stable format</b>. Microsoft Excel on Windows takes the separator character from the regional settings. ZendeNo uses a semicolon as the separator in locales that use a comma as a decimal separator and a comma in locales that use a dot as a decimal separator. You can override this default separator if your locale is configured differently.</p>")),
    XML("xml", MessageBundle.getMessage("export.format.xml"), "xml", MessageBundle.getMessage("export.format.description.xml"), "xml", true, MessageBundle.getText("export.format.xml", "XML data with a self-explanatory format is written to a file in UTF-8 format. The exported file is opened in the default application for CSV.")),
    PROPERTIES("properties", MessageBundle.getMessage("export.format.properties"), "properties", MessageBundle.getMessage("export.format.description.properties"), "properties", true, MessageBundle.getText("export.format.properties", "The exported data contains key-value pairs with data from the view. The file is written in UTF-8 format."));

    private final String id;
    private final String label;
    private final String[] extensions;
    private final String fileExtension;
    private final String extension;
    private final boolean openAfterExport;
    private final String description;

    /**
     * Wraps the single extension in a one-element array. Every constant is built through this
     * constructor, so getPrimaryExtension can read index 0 without a length check.
     */
    private ExportFormat(String aId, String aLabel, String anExtension, String aFileExtension, String aDescriptionKey, boolean anOpenAfterExport, String aDescription) {
        this(aId, aLabel, new String[]{anExtension}, aFileExtension, aDescriptionKey, anOpenAfterExport, aDescription);
    }

    /**
     * The fourth argument is kept in fileExtension, which getDescriptionKey returns. The fifth is
     * kept in extension, which getFileExtension and getExtension return.
     */
    private ExportFormat(String aId, String aLabel, String[] anExtensions, String aFileExtension, String aDescriptionKey, boolean anOpenAfterExport, String aDescription) {
        this.id = aId;
        this.label = aLabel;
        this.extensions = anExtensions;
        this.fileExtension = aFileExtension;
        this.extension = aDescriptionKey;
        this.openAfterExport = anOpenAfterExport;
        this.description = aDescription;
    }

    /**
     * Returns the id, for example "csv" for CSV.
     */
    @Override
    public String getKey() {
        return this.id;
    }

    /**
     * Returns the stored array itself, so writing into it changes the extensions of this constant
     * for every caller.
     */
    public String[] getExtensions() {
        return this.extensions;
    }

    /**
     * For HTML this returns the result of
     * MessageBundle.getMessage("export.format.description.html").
     */
    public String getDescriptionKey() {
        return this.fileExtension;
    }

    public String getPrimaryExtension() {
        return this.extensions[0];
    }

    /**
     * Returns the localized label, so converting a constant to a string shows the label rather
     * than the constant name.
     */
    @Override
    public String toString() {
        return this.label;
    }

    /**
     * Delegates to getFileExtension, so both return the fifth constructor argument, for example
     * "xml" for XML.
     */
    public String getExtension() {
        return this.getFileExtension();
    }

    public String getFileExtension() {
        return this.extension;
    }

    public boolean isOpenAfterExport() {
        return this.openAfterExport;
    }

    @Override
    public String describe() {
        return this.description;
    }

    /**
     * values() builds a fresh array on each call, so callers can change the result without
     * affecting the enum.
     */
    public ExportFormat[] getAllFormats() {
        return values();
    }

    @Override
    public Enum[] getValues() {
        return this.getAllFormats();
    }
}

/*
 * Holds the export preferences and saves them as values directly on one XML element. These are the
 * format, the CSV separator, whether to open the file, whether to add the session name, and four
 * scope flags for trees, call traces, heap walker selection steps and thread dumps. AppSettings
 * owns one instance: it wraps the output in an exportOptions element when writing and passes that
 * element back when reading. writeSettings and readSettings use the same key for each field, and
 * each read passes the field's current value as the default.
 */
package com.zendeno.export;

import com.welneria.framework.util.XmlEnum;
import com.zendeno.settings.PathListSupport;

import org.jdom2.Element;

public class ExportOptions extends PathListSupport {
    private static final String KEY_CSV_SEPARATOR = "csvSeparator";
    private static final String KEY_OPEN_FILE = "openFile";
    private static final String KEY_ADD_SESSION_NAME = "addSessionName";
    private static final String KEY_EXPORT_ENTIRE_TREE = "exportEntireTree";
    private static final String KEY_EXPORT_ALL_CALL_TRACES = "exportAllCallTraces";
    private static final String KEY_EXPORT_HEAP_WALKER_SELECTION_STEPS = "exportHeapWalkerSelectionSteps";
    private static final String KEY_EXPORT_ALL_THREAD_DUMPS = "exportAllThreadDumps";
    private static final String KEY_LAST_EXPORT_FORMAT_CLASS = "lastExportFormatClass";

    /**
     * Starting values until a stored value is read: HTML, a comma as the separator, open the file
     * after export, and all four scope flags off.
     */
    private ExportFormat format = ExportFormat.HTML;
    private String csvSeparator = ",";
    private boolean openFile = true;
    private boolean addSessionName = false;
    private boolean exportEntireTree = false;
    private boolean exportAllCallTraces = false;
    private boolean exportHeapWalkerSelectionSteps = false;
    private boolean exportAllThreadDumps = false;

    public ExportFormat getFormat() {
        return format;
    }

    public void setFormat(final ExportFormat format) {
        this.format = format;
    }

    public String getCsvSeparator() {
        return csvSeparator;
    }

    public void setCsvSeparator(final String csvSeparator) {
        this.csvSeparator = csvSeparator;
    }

    public boolean isOpenFile() {
        return openFile;
    }

    public void setOpenFile(final boolean openFile) {
        this.openFile = openFile;
    }

    public boolean isAddSessionName() {
        return addSessionName;
    }

    public void setAddSessionName(final boolean addSessionName) {
        this.addSessionName = addSessionName;
    }

    public boolean isExportEntireTree() {
        return exportEntireTree;
    }

    public void setExportEntireTree(final boolean exportEntireTree) {
        this.exportEntireTree = exportEntireTree;
    }

    public boolean isExportAllCallTraces() {
        return exportAllCallTraces;
    }

    public void setExportAllCallTraces(final boolean exportAllCallTraces) {
        this.exportAllCallTraces = exportAllCallTraces;
    }

    public boolean isExportHeapWalkerSelectionSteps() {
        return exportHeapWalkerSelectionSteps;
    }

    public void setExportHeapWalkerSelectionSteps(final boolean exportHeapWalkerSelectionSteps) {
        this.exportHeapWalkerSelectionSteps = exportHeapWalkerSelectionSteps;
    }

    public boolean isExportAllThreadDumps() {
        return exportAllThreadDumps;
    }

    public void setExportAllThreadDumps(final boolean exportAllThreadDumps) {
        this.exportAllThreadDumps = exportAllThreadDumps;
    }

    /**
     * Writes every option straight onto the given element with no wrapper of its own; the caller
     * supplies the exportOptions element.
     */
    @Override
    public void writeSettings(final Element element) {
        // The format is written through the XmlEnum interface, so the file holds ExportFormat's
        // XML value.
        writeEnum(element, KEY_LAST_EXPORT_FORMAT_CLASS, (XmlEnum) format);

        writeString(element, KEY_CSV_SEPARATOR, csvSeparator);

        writeBoolean(element, KEY_OPEN_FILE, openFile);

        writeBoolean(element, KEY_ADD_SESSION_NAME, addSessionName);

        writeBoolean(element, KEY_EXPORT_ENTIRE_TREE, exportEntireTree);

        writeBoolean(element, KEY_EXPORT_ALL_CALL_TRACES, exportAllCallTraces);

        writeBoolean(element, KEY_EXPORT_HEAP_WALKER_SELECTION_STEPS, exportHeapWalkerSelectionSteps);

        writeBoolean(element, KEY_EXPORT_ALL_THREAD_DUMPS, exportAllThreadDumps);

    }

    @Override
    public void readSettings(final Element element) {
        // The generic readEnum result is cast back to ExportFormat, and the current format is
        // passed as the default.
        format = (ExportFormat) readEnum(element, KEY_LAST_EXPORT_FORMAT_CLASS, format);

        // The separator is kept as a String exactly as stored, with no check on its length.
        csvSeparator = readString(element, KEY_CSV_SEPARATOR, csvSeparator);

        openFile = readBoolean(element, KEY_OPEN_FILE, openFile);

        addSessionName = readBoolean(element, KEY_ADD_SESSION_NAME, addSessionName);

        exportEntireTree = readBoolean(element, KEY_EXPORT_ENTIRE_TREE, exportEntireTree);

        exportAllCallTraces = readBoolean(element, KEY_EXPORT_ALL_CALL_TRACES, exportAllCallTraces);

        exportHeapWalkerSelectionSteps = readBoolean(element, KEY_EXPORT_HEAP_WALKER_SELECTION_STEPS,
                exportHeapWalkerSelectionSteps);

        exportAllThreadDumps = readBoolean(element, KEY_EXPORT_ALL_THREAD_DUMPS, exportAllThreadDumps);

    }

}

// Local Variables:
// c-basic-offset: 4
// tab-width: 8
// End:

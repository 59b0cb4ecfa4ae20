/*
 * Keeps the export preferences: a format choice for each view id, a CSV separator and several
 * boolean switches. These are saved as attributes and "type" children of an "exportOptions" XML
 * element. The format map holds only non-HTML choices: setFormat removes the entry when HTML is
 * chosen, and getFormat falls back to HTML, so a missing key means HTML. writeSettings leaves out
 * every value equal to its default and drops the element when nothing is left. readSettings
 * rebuilds the map but keeps the current scalar values where an attribute is absent.
 */
package com.zendeno.settings3;

import com.welneria.framework.listener.NamedEnum;
import com.zendeno.settings.AbstractPathSettings;

import java.util.Map;
import java.util.TreeMap;

import org.jdom2.Element;

public class ExportOptions
        extends AbstractPathSettings {
    /**
     * The public default for bitmapImage. The field has no initializer and so starts as false,
     * which matches this value.
     */
    public static final boolean DEFAULT_BITMAP_IMAGE = false;
    private static final String TAG_EXPORT_OPTIONS = "exportOptions";
    private static final String TAG_BITMAP_IMAGE = "bitmapImage";
    private static final String TAG_CSV_SEPARATOR = "csvSeparator";
    private static final String TAG_OPEN_FILE = "openFile";
    private static final String TAG_ADD_SESSION_NAME = "addSessionName";
    private static final String TAG_EXPORT_ENTIRE_TREE = "exportEntireTree";
    private static final String TAG_EXPORT_ALL_CALL_TRACES = "exportAllCallTraces";
    private static final String TAG_EXPORT_HEAP_WALKER_STEPS = "exportHeapWalkerSelectionSteps";
    private static final String TAG_EXPORT_ALL_THREAD_DUMPS = "exportAllThreadDumps";
    private static final String ATTR_TYPE = "type";
    private static final String ATTR_KEY = "key";
    private static final String ATTR_FORMAT = "format";
    private static final ExportFormat DEFAULT_FORMAT = ExportFormat.HTML;
    private static final boolean DEFAULT_ADD_SESSION_NAME = false;
    private static final String DEFAULT_SEPARATOR = ",";
    private static final boolean DEFAULT_OPEN_FILE = true;
    private static final boolean DEFAULT_EXPORT_ENTIRE_TREE = false;
    private static final boolean DEFAULT_EXPORT_ALL_CALL_TRACES = false;
    private static final boolean DEFAULT_EXPORT_HEAP_WALKER_STEPS = false;
    private static final boolean DEFAULT_EXPORT_ALL_THREAD_DUMPS = false;
    /**
     * Keyed by view id. A TreeMap iterates in sorted key order, so writeSettings emits the "type"
     * children in a stable order. With natural ordering it rejects null keys with a
     * NullPointerException.
     */
    private Map<String, ExportFormat> formatsByKey = new TreeMap<String, ExportFormat>();
    private String csvSeparator = ",";
    private boolean openFile = true;
    private boolean addSessionName = false;
    private boolean exportEntireTree = false;
    private boolean exportAllCallTraces = false;
    private boolean exportHeapWalkerSelectionSteps = false;
    private boolean exportAllThreadDumps = false;
    private boolean bitmapImage;

    /**
     * Example: with no entry for "threads", getFormat("threads") returns HTML.
     */
    public ExportFormat getFormat(String anId) {
        return this.formatsByKey.getOrDefault(anId, DEFAULT_FORMAT);
    }

    /**
     * Example: setFormat(CSV, "threads") stores an entry, and a later setFormat(HTML, "threads")
     * removes it again. This keeps the map limited to non-default choices.
     */
    public void setFormat(ExportFormat aFormat, String anId) {
        if (aFormat == DEFAULT_FORMAT) {
            this.formatsByKey.remove(anId);
        } else {
            this.formatsByKey.put(anId, aFormat);
        }
    }

    public boolean isBitmapImage() {
        return this.bitmapImage;
    }

    public void setBitmapImage(boolean aBitmapImage) {
        this.bitmapImage = aBitmapImage;
    }

    public String getCsvSeparator() {
        return this.csvSeparator;
    }

    /**
     * The value is stored as given. writeSettings leaves it out while it equals ",".
     */
    public void setCsvSeparator(String aCsvSeparator) {
        this.csvSeparator = aCsvSeparator;
    }

    public boolean isOpenFile() {
        return this.openFile;
    }

    public void setOpenFile(boolean anOpenFile) {
        this.openFile = anOpenFile;
    }

    public boolean isAddSessionName() {
        return this.addSessionName;
    }

    public void setAddSessionName(boolean anAddSessionName) {
        this.addSessionName = anAddSessionName;
    }

    public boolean isExportEntireTree() {
        return this.exportEntireTree;
    }

    public void setExportEntireTree(boolean anExportEntireTree) {
        this.exportEntireTree = anExportEntireTree;
    }

    public boolean isExportAllCallTraces() {
        return this.exportAllCallTraces;
    }

    public void setExportAllCallTraces(boolean aExportAllCallTraces) {
        this.exportAllCallTraces = aExportAllCallTraces;
    }

    public boolean isExportHeapWalkerSelectionSteps() {
        return this.exportHeapWalkerSelectionSteps;
    }

    public void setExportHeapWalkerSelectionSteps(boolean anExportHeapWalkerSelectionSteps) {
        this.exportHeapWalkerSelectionSteps = anExportHeapWalkerSelectionSteps;
    }

    public boolean isExportAllThreadDumps() {
        return this.exportAllThreadDumps;
    }

    public void setExportAllThreadDumps(boolean anExportAllThreadDumps) {
        this.exportAllThreadDumps = anExportAllThreadDumps;
    }

    /**
     * Each map entry becomes one "type" child with a key attribute and a format written through
     * writeEnum. The scalar values follow, each written only when it differs from the default
     * passed as the last argument.
     */
    @Override
    public void writeSettings(Element anElement) {
        Element element = new Element(TAG_EXPORT_OPTIONS);
        for (Map.Entry<String, ExportFormat> entry : this.formatsByKey.entrySet()) {
            Element type = new Element(ATTR_TYPE);
            this.writeAttribute(type, ATTR_KEY, entry.getKey());
            this.writeEnum(type, ATTR_FORMAT, (NamedEnum)entry.getValue());
            element.addContent(type);
        }
        // The boolean defaults here are literals equal to the DEFAULT_ constants above. Changing a
        // constant alone does not change what this method treats as unchanged.
        this.writeBooleanIfChanged(element, TAG_BITMAP_IMAGE, this.bitmapImage, false);
        this.writeAttributeIfChanged(element, TAG_CSV_SEPARATOR, this.csvSeparator, DEFAULT_SEPARATOR);
        this.writeBooleanIfChanged(element, TAG_OPEN_FILE, this.openFile, true);
        this.writeBooleanIfChanged(element, TAG_ADD_SESSION_NAME, this.addSessionName, false);
        this.writeBooleanIfChanged(element, TAG_EXPORT_ENTIRE_TREE, this.exportEntireTree, false);
        this.writeBooleanIfChanged(element, TAG_EXPORT_ALL_CALL_TRACES, this.exportAllCallTraces, false);
        this.writeBooleanIfChanged(element, TAG_EXPORT_HEAP_WALKER_STEPS, this.exportHeapWalkerSelectionSteps, false);
        this.writeBooleanIfChanged(element, TAG_EXPORT_ALL_THREAD_DUMPS, this.exportAllThreadDumps, false);
        // An all-default object with an empty map produces neither attributes nor children, and
        // then nothing is added to the parent.
        if (!element.getAttributes().isEmpty() || !element.getChildren().isEmpty()) {
            anElement.addContent(element);
        }
    }

    /**
     * If the element is missing, the method returns before anything changes, keeping the map and
     * every field as they were.
     */
    @Override
    public void readSettings(Element anElement) {
        Element element = anElement.getChild(TAG_EXPORT_OPTIONS);
        if (element == null) {
            return;
        }
        // The map is rebuilt only from the stored "type" children, so choices held before this
        // call are dropped.
        this.formatsByKey.clear();
        for (Element type : element.getChildren(ATTR_TYPE)) {
            String key = type.getAttributeValue(ATTR_KEY);
            // Entries without a key attribute are skipped instead of being stored under null,
            // which the TreeMap would reject.
            if (key == null) continue;
            // HTML is passed as the fallback to readEnum. Whatever readEnum returns is stored,
            // even HTML, and getFormat treats a stored HTML the same as no entry.
            ExportFormat format = (ExportFormat)this.readEnum(type, ATTR_FORMAT, DEFAULT_FORMAT);
            this.formatsByKey.put(key, format);
        }
        // Each read passes the current field value as its fallback. An absent attribute therefore
        // leaves that field as it is instead of resetting it to the default.
        this.bitmapImage = this.readBoolean(element, TAG_BITMAP_IMAGE, this.bitmapImage);
        this.csvSeparator = this.readString(element, TAG_CSV_SEPARATOR, this.csvSeparator);
        this.openFile = this.readBoolean(element, TAG_OPEN_FILE, this.openFile);
        this.addSessionName = this.readBoolean(element, TAG_ADD_SESSION_NAME, this.addSessionName);
        this.exportEntireTree = this.readBoolean(element, TAG_EXPORT_ENTIRE_TREE, this.exportEntireTree);
        this.exportAllCallTraces = this.readBoolean(element, TAG_EXPORT_ALL_CALL_TRACES, this.exportAllCallTraces);
        this.exportHeapWalkerSelectionSteps = this.readBoolean(element, TAG_EXPORT_HEAP_WALKER_STEPS, this.exportHeapWalkerSelectionSteps);
        this.exportAllThreadDumps = this.readBoolean(element, TAG_EXPORT_ALL_THREAD_DUMPS, this.exportAllThreadDumps);
    }
}

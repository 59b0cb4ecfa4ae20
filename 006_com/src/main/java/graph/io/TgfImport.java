/*
 * Mirrors TgfExport but sets direction 1 and keeps the input requirement. Its two boolean settings
 * default to false and are copied onto the TgfFormat from getFormat. The cast there expects the
 * object returned by createFormat.
 */
package graph.io;

import app.export.GraphExporter;
import app.export.TgfFormat;
import app.swing.table.CellContext;

/**
 * The TGF importer reads Trivial Graph Format.
 *
 * @see app.export.TgfFormat
 */
public class TgfImport extends MathUtil {

    /**
     * Both flag keys match TgfExport's; FORMAT also serves as the settings name read back through
     * getName.
     */
    static final String FORMAT = "TGF_INPUT",
            IGNORE_NODE_LABELS_KEY = "IGNORE_NODE_LABELS",
            IGNORE_EDGE_LABELS_KEY = "IGNORE_EDGE_LABELS";

    public TgfImport() {
        super(FORMAT, "[AB]", "TGF Import");
        setDirection((byte) 1);
    }

    protected CellContext createSettings() {
        CellContext defaults = new CellContext(getName());

        defaults.addBooleanSetting(IGNORE_NODE_LABELS_KEY, false);
        defaults.addBooleanSetting(IGNORE_EDGE_LABELS_KEY, false);

        return defaults;
    }

    protected void applySettings() {
        CellContext defaults = getSettings();
        TgfFormat exporter = (TgfFormat) getFormat();
        exporter.setOmitNodeLabels(defaults.getBoolean(IGNORE_NODE_LABELS_KEY));
        exporter.setOmitEdgeLabels(defaults.getBoolean(IGNORE_EDGE_LABELS_KEY));
    }

    protected GraphExporter createFormat() {
        return new TgfFormat();
    }
}

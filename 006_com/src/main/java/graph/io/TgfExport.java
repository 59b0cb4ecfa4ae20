/*
 * Configures a TGF writer whose settings hold two boolean flags, both false by default.
 * applySettings reads them and sets node and edge label omission on the format object. The cast
 * there expects getFormat to return the TgfFormat built by createFormat.
 */
package graph.io;

import app.export.GraphExporter;
import app.export.TgfFormat;
import app.swing.table.CellContext;

/**
 * The TGF exporter writes Trivial Graph Format.
 *
 * @see app.export.TgfFormat
 */
public class TgfExport extends MathUtil {

    /**
     * Same key strings as TgfImport, and shared by createSettings and applySettings here.
     */
    static final String IGNORE_NODE_LABELS_KEY = "IGNORE_NODE_LABELS",
            IGNORE_EDGE_LABELS_KEY = "IGNORE_EDGE_LABELS";

    public TgfExport() {
        super("TGF_OUTPUT", "[AB]", "TGF Export");
        setDirection((byte) 0);
        setRequiresInput(false);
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

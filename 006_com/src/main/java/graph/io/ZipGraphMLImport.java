/*
 * Pairs direction 1 with a new ZipGraphMLFormat, the same format class ZipGraphMLExport pairs with
 * direction 0.
 */
package graph.io;

import app.export.GraphExporter;
import app.export.ZipGraphMLFormat;

/**
 * The graph importer for compressed GraphML.
 */
public class ZipGraphMLImport extends MathUtil {

    public ZipGraphMLImport() {
        super("ZipGraphMLInput", "[AB]", "Compressed GraphML Input");
        setDirection((byte) 1);
    }

    protected GraphExporter createFormat() {
        return new ZipGraphMLFormat();
    }
}

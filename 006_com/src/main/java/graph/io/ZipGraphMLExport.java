/*
 * Pairs direction 0 with a new ZipGraphMLFormat; unlike the TGF and XGML writers, requiresInput is
 * left unchanged.
 */
package graph.io;

import app.export.GraphExporter;
import app.export.ZipGraphMLFormat;

/**
 * The graph export for compressed GraphML.
 */
public class ZipGraphMLExport extends MathUtil {

    public ZipGraphMLExport() {
        super("ZipGraphMLOutput", "[AB]", "Compressed GraphML Export");
        setDirection((byte) 0);
    }

    protected GraphExporter createFormat() {
        return new ZipGraphMLFormat();
    }
}

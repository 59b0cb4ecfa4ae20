/*
 * Sets direction 0, turns off the input requirement and supplies a new XgmlFormat through
 * createFormat.
 */
package graph.io;

import app.export.GraphExporter;
import app.export.XgmlFormat;

/**
 * The XGML exporter writes the
 * {@link app.export.XgmlFormat} format.
 */
public class XgmlExport extends MathUtil {

    public XgmlExport() {
        super("GMLOutput", "Example Labs", "XGML IO");
        setDirection((byte) 0);
        setRequiresInput(false);
    }

    protected GraphExporter createFormat() {
        return new XgmlFormat();
    }
}

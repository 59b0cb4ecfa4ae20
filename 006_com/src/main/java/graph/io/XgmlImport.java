package graph.io;

import app.export.GraphExporter;
import app.export.XgmlFormat;
import app.graphml.XmlParser;

/**
 * The XGML importer reads the XML-based
 * {@link app.export.XgmlFormat} format.
 */
public class XgmlImport extends MathUtil {

    public XgmlImport() {
        super("XGMLInput", "[CD]", "GML over XML IO");
        // Direction 1 marks an importer, as in the other import classes.
        setDirection((byte) 1);

        new XmlParser();
    }

    protected GraphExporter createFormat() {
        return new XgmlFormat();
    }
}

package graph.io;

import app.export.GraphExporter;
import app.export.YgfFormat;

/**
 * The YGF importer reads the YGF graph format.
 */
public class YgfImport extends MathUtil {

    public YgfImport() {
        super("YGFInput", "[AB]", "YGF Import");
        // Direction 1 marks an importer, as in the other import classes.
        setDirection((byte) 1);
    }

    protected GraphExporter createFormat() {
        return new YgfFormat();
    }
}

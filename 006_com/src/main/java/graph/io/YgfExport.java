package graph.io;

import app.export.GraphExporter;
import app.export.YgfFormat;

/**
 * The YGF exporter writes the YGF graph format.
 */
public class YgfExport extends MathUtil {

    public YgfExport() {
        super("YGFOutput", "[AB]", "YGF IO");
        // Direction 0 marks an exporter; the input requirement is cleared too.
        setDirection((byte) 0);
        setRequiresInput(false);
    }

    protected GraphExporter createFormat() {
        return new YgfFormat();
    }
}

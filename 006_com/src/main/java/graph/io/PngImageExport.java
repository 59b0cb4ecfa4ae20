package graph.io;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;

/**
 * The Png image writer export writes to an ImageOutputStream using
 * the first found image writer for PNG files.
 */
public class PngImageExport extends ImageWriterExport {

    /**
     * Constructs a new ImageIO PNG exporter.
     */
    public PngImageExport() {
        // Takes the first writer registered for "png"; next() throws NoSuchElementException if
        // there is none.
        super((ImageWriter) ImageIO.getImageWritersBySuffix("png").next());
    }

    /**
     * Returns true.
     */
    protected boolean isLossless() {
        // PNG compression keeps every pixel, so this exporter reports itself as lossless.
        return true;
    }
}

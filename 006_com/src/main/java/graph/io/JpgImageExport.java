package graph.io;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;

/**
 * The Jpg image writer export writes to an ImageOutputStream using
 * the first found image writer for JPG files.
 */
public class JpgImageExport extends ImageWriterExport {

    /**
     * Constructs a new ImageIO JPEG exporter.
     */
    public JpgImageExport() {
        // Takes the first writer registered for "jpg"; next() throws NoSuchElementException if
        // there is none.
        super((ImageWriter) ImageIO.getImageWritersBySuffix("jpg").next());
    }
}

package app.layout3;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the drawing of a graph to an image file. The subclasses create the image and encode it
 * in their format. The drawing is taken from the canvas made by createCanvas, which the caller
 * sizes, zooms and scrolls as the image should show the graph; without one the graph's active
 * view is used.
 */
public abstract class ImageWriter {

    private boolean antialiased;
    private Canvas canvas;

    public void setAntialiased(boolean antialiased) {
        this.antialiased = antialiased;
    }

    public boolean isAntialiased() {
        return antialiased;
    }

    /**
     * @return a canvas for the graph that is not yet one of its views
     */
    public Canvas createCanvas(Graph graph) {
        canvas = new Canvas(graph, false);
        canvas.setAntialiased(antialiased);
        return canvas;
    }

    /**
     * Writes the image of the graph to the file.
     */
    public void write(Graph graph, String filename) throws IOException {
        Canvas view = canvas != null && canvas.getGraph() == graph ? canvas : null;
        if (view == null) {
            if (!(graph.getActiveLabel() instanceof Canvas)) {
                throw new IOException("no canvas shows the graph");
            }
            view = (Canvas) graph.getActiveLabel();
        }
        Dimension size = view.getSize();
        BufferedImage image = createImage(Math.max(1, size.width), Math.max(1, size.height));
        Graphics2D g = image.createGraphics();
        try {
            if (antialiased) {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            }
            view.paintView(g);
        } finally {
            g.dispose();
        }
        OutputStream out = new FileOutputStream(filename);
        try {
            writeImage(image, out);
        } finally {
            out.close();
        }
    }

    protected abstract BufferedImage createImage(int width, int height);

    protected abstract void writeImage(BufferedImage image, OutputStream out) throws IOException;

    /**
     * @return the name of the image format
     */
    public abstract String getDescription();

    /**
     * @return the file name extension, with the dot
     */
    public abstract String getExtension();
}

package io.graphml.table;

import b.e.b.AbstractOverheadPage;
import graph.transform.Console2;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.w3c.dom.Node;

/**
 * {@link b.e.b.input.ElementReader} that decodes embedded <code>String</code>
 * image data back into <code>java.awt.Image</code> values.
 *
 * @see b.e.b.input.ElementReader
 */
final class ImageResourceLoader implements b.e.b.input.ElementReader {
    /**
     * a singleton instance of the reader.
     */
    private final static ImageResourceLoader INSTANCE = new ImageResourceLoader();

    /**
     * These two fields cache the screen configuration between calls. This state is shared, because
     * the class has a single instance.
     */
    private GraphicsEnvironment localEnvironment;

    private GraphicsConfiguration defaultConfiguration;

    /**
     * Use {@link #getInstance()} to obtain the singleton.
     */
    private ImageResourceLoader() {
    }

    /**
     * A singleton access to the image reader.
     */
    public static ImageResourceLoader getInstance() {
        return INSTANCE;
    }

    /**
     * Decodes the embedded image data of the given node into an image.
     */
    protected Object decodeImage(
            final Node data,
            final b.e.b.input.ReadHelper readHelper

    ) throws b.e.b.input.ReadException {

        if (data == null) {

            return null;
        }
        final byte[] bytes = AbstractOverheadPage.decode(data.getNodeValue());
        ByteArrayInputStream strm = null;
        try {
            strm = new ByteArrayInputStream(bytes);
            // ImageIO.read returns null for data it cannot decode. In headless mode that null is
            // returned as is.
            final BufferedImage rawImage = ImageIO.read(strm);
            // A compatible image needs a screen device, so headless mode skips it.
            if (GraphicsEnvironment.isHeadless()) {

                // no screen device to create a compatible image for
                return rawImage;
            } else {

                // Any failure while converting, including a null image, falls back to the raw
                // image instead of failing the read.
                try {
                    return createCompatibleImage(
                            rawImage.getWidth(null),
                            rawImage.getHeight(null),
                            rawImage);
                } catch (final Exception e) {

                    Console2
                            .log("Creating optimized image failed, returning raw image IO image: " + e.getMessage());
                    return rawImage;
                }
            }
        } catch (final IOException e) {

            final String errorMessage = "Cannot load image from embedded location: " + e.getMessage();
            // When IGNORE_RESOURCE_ERRORS is set, an unreadable image is logged and becomes null.
            // Otherwise reading stops with a ReadException.
            if (ElementUtil.isPropertySet(readHelper,
                    "y.io.graphml.input.DeserializationProperties.IGNORE_RESOURCE_ERRORS")) {

                Console2.log(errorMessage + ", ignoring");
                return null;
            } else {

                throw new b.e.b.input.ReadException(errorMessage, e);
            }

        } finally {

            if (strm != null) {
                try {
                    strm.close();
                } catch (final IOException e) {
                    // empty
                }
            }
        }
    }

    /**
     * Creates a new image based on the GraphicsConfiguration of the default
     * screen device, if necessary.
     *
     * @param width width of the image to create
     * @param height height of the image to create
     * @param image the source image to be drawn
     */
    protected Image createCompatibleImage(
            final int width,
            final int height,
            final BufferedImage image

    ) {

        final GraphicsEnvironment localGraphicsEnvironment = GraphicsEnvironment
                .getLocalGraphicsEnvironment();
        // The configuration is looked up again only if the environment object changes, or on first
        // use.
        if (localEnvironment != localGraphicsEnvironment || defaultConfiguration == null) {
            localEnvironment = localGraphicsEnvironment;
            defaultConfiguration = localEnvironment.getDefaultScreenDevice()
                    .getDefaultConfiguration();
        }
        final BufferedImage imageToReturn = defaultConfiguration.createCompatibleImage(width, height,
                image.getColorModel().getTransparency());

        final Graphics2D g2d = (Graphics2D) imageToReturn.getGraphics();
        try {
            // Clearing to fully transparent white means any part the source image does not cover
            // stays transparent.
            g2d.setBackground(new Color(255, 255, 255, 0));
            g2d.clearRect(0, 0, width, height);
            g2d.drawImage(image, 0, 0, null);
        } finally {
            g2d.dispose();
        }

        return imageToReturn;
    }

    /**
     * Interface method of <code>ElementReader</code>.
     *
     * @see b.e.b.input.ElementReader
     */
    public void read(final b.e.b.input.ReadContext context)
            throws b.e.b.input.ReadException {

        final Node data = context.getNode();
        // Only text content holds the encoded data. For any other node type no result is set.
        if (data.getNodeType() == Node.TEXT_NODE) {
            final Object value = decodeImage(data, context.getReadHelper());
            context.setResult(value);
        }
    }
}

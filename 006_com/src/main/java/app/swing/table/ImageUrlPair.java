/*
 * Pairs an image with a URL. Pairs are compared by URL text when both have a URL, and by image
 * otherwise.
 */
package app.swing.table;

import java.awt.Image;
import java.net.URL;

/**
 * A place holder for an image and its URL.
 */
public class ImageUrlPair {

    private Image image;
    private URL url;

    public ImageUrlPair(Image image, URL url) {
        this.image = image;
        this.url = url;
    }

    public Image getImage() {
        return image;
    }

    public URL getUrl() {
        return url;
    }

    /**
     * True only when neither the image nor the URL is set.
     */
    public boolean isEmpty() {
        return url == null && image == null;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null || getClass() != obj.getClass()) {
            return false;
        } else {
            ImageUrlPair pair = (ImageUrlPair) obj;
            // External forms are compared as strings, so two URLs match here only if they are
            // spelled the same; the images are then ignored.
            if (url != null && pair.url != null) {
                return url.toExternalForm().equals(pair.url.toExternalForm());
            } else if (image != null ? !image.equals(pair.image) : pair.image != null) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Combines the image hash and the URL text hash as 31 * image + url, using zero for a missing
     * part.
     */
    public int hashCode() {
        return 31 * (image != null ? image.hashCode() : 0) + (url != null ? url.toExternalForm().hashCode() : 0);
    }
}

package app.swing.table;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;

import javax.imageio.ImageIO;

/**
   A ImageCollection class that uses an collection to store the images.
   Methods to add images from existing Image objects, or Image URLs.
*/
class ImageOptionList implements ImageCollection {
    /** The collection used to store the images. */
    private Collection images; /* <ImageUrlPair> */

    /**
       Constructs a new image list with the specified collection implementation.
    */
    public ImageOptionList(Collection images) {
        // The given collection is stored as is, and getImages hands that same collection to
        // callers.
        this.images = images;
    }

    /** Gets the collection of images. */
    public Collection getImages() {
        return images;
    }

    /** Adds an image in the list. IMPORTANT: doesn't save the URL where the Image was obtained. */
    public void addImage(Image img) {
        addImageEntry(new ImageUrlPair(img, null));
    }

    /** Adds an image in the list by specifing an URL. */
    public void addImageUrl(URL url) {
        // A URL that cannot be read still gets an entry, with a null image and the URL kept.
        // ImageIO.read also returns null for a format it cannot decode.
        Object img = null;

        try {
            BufferedImage image = ImageIO.read(url);
            addImageEntry(new ImageUrlPair(image, url));
        } catch (IOException ex) {
            addImageEntry(new ImageUrlPair(null, url));
        }
    }

    public void addImageEntry(ImageUrlPair img) {
        // The collection's contains decides duplicates, so adding an equal pair twice keeps a
        // single entry.
        if (!images.contains(img)) {
            images.add(img);
        }
    }
}

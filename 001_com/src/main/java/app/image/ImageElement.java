package app.image;

import a.j.gt;
import a.j.ke;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;

/**
 * {@link gt} implementation of an {@link ImageSource}.
 */
public class ImageElement extends gt {

    /** The image source to be displayed. */
    ImageSource source;
    /** True if this element is locked and hit testing uses the bitmap instead of the bounds. */
    boolean locked;

    /**
     * Default constructor. Sets up default values.
     */
    public ImageElement() {
        initDefaults();
    }

    /**
     * Create a brand new {@link ImageElement} for the given image source.
     *
     * @param source The image source to be rendered.
     */
    public ImageElement(ImageSource source) {
        // initDefaults has already run, so the given source replaces the default one before the
        // bounds are sized to it.
        this();
        this.source = source;
        // Bounds change only if the source is already loaded and reports bounds; otherwise the
        // element keeps its current size.
        updateBounds();
    }

    /**
     * Create a brand new {@link ImageElement} for the given url.
     *
     * @param url The url of the image of the source.
     */
    public ImageElement(URL url) {
        this();
        // The url is set on the default source created by this(), not on a new source.
        this.setUrl(url);
        updateBounds();
    }

    /**
     * Create a new {@link ImageElement} as a copy of <em>elementToClone</em>.
     *
     * @param elementToClone The image element to be copied.
     */
    public ImageElement(gt elementToClone) {
        super(elementToClone);
        if (elementToClone instanceof ImageElement) {
            ImageElement imageElement = (ImageElement) elementToClone;
            // The source is cloned so the copy and the original never share one mutable image
            // source; a null source here would throw.
            this.source = (ImageSource) imageElement.source.clone();
            this.locked = imageElement.locked;
        } else {
            // A plain gt being copied gets a fresh source and the default style bytes, as the
            // no-argument constructor would give.
            this.initDefaults();
        }
    }

    /**
     * Initialises this image element using default values.
     */
    private void initDefaults() {
        this.source = new ImageSource();
        this.z().b((byte) 5);
        this.z().c((byte) 109);
    }

    /**
     * Creates a new {@link ImageElement} as a copy of the given element.
     *
     * @see gt#a(gt)
     */
    @Override
    public gt a(gt element) {
        return new ImageElement(element);
    }

    /**
     * Inherits from super but only if a is inside the bounds of the image and b is outside of them.
     *
     * @see gt#a(double, double, double,
     * double, Point2D)
     */
    @Override
    public boolean a(double ax, double ay, double bx, double by, Point2D intersectionPoint) {
        // A zero-length segment has no direction to intersect along, so it never counts as
        // crossing.
        if ((ax == bx) && (ay == by)) return false;
        // Only a segment running from inside to outside is accepted, so the point found is where
        // the line leaves the image; an outside-to-inside segment returns false.
        if (b(ax, ay) && !b(bx, by)) {
            super.a(ax, ay, bx, by, intersectionPoint);
            return true;
        }
        return false;
    }

    /**
     * Returns the url that contains the image to be displayed.
     *
     * @return The url of the image source, or null if there is no known url.
     */
    public URL getUrl() {
        return source.getUrl();
    }

    /**
     * Sets the url containing the image to be displayed.
     *
     * @param url The url of the image to display.
     */
    public void setUrl(URL url) {
        source.setUrl(url);
    }

    /**
     * @return The image source used for this image.
     */
    public ImageSource getSource() {
        return source;
    }

    /**
     * Sets the image source to be rendered.
     *
     * @param source The new image source.
     */
    public void setSource(ImageSource source) {
        this.source = source;
    }

    /**
     * Called to resize this element to fit the corresponding bounds of its image.
     */
    public void updateBounds() {
        // An unloaded source or one without bounds leaves the element size unchanged.
        if (source.isLoaded()) {
            Rectangle2D imgBounds = source.getBounds();
            if (imgBounds != null) {
                c(imgBounds.getWidth(), imgBounds.getHeight());
            }
        }
    }

    /**
     * @return true if this element is locked and hit testing uses the bitmap instead of the bounds.
     */
    public boolean isLocked() {
        return locked;
    }

    /**
     * Locks the bitmap of this image element such that hit testing uses the image instead of the image's rectangular bounds.
     *
     * @param locked true if this element should lock to the image bit mask, or false to use the rectangular bounds.
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
        // The hit area changes with the lock, so both refresh calls follow the field update, not
        // precede it.
        M();
        N();
    }

    /*
     * Hit test against the image when locked, otherwise against the bounds.
     * @see gt#b(double, double)
     */
    @Override
    public boolean b(double x, double y) {
        // Bitmap hit testing needs loaded pixels; until then the rectangular bounds from super are
        // used even when locked.
        if (isLocked() && source.isLoaded()) {
            return source.containsPoint(x, y, an_(), d(), ao_(), ap_());
        }
        return super.b(x, y);
    }

    /**
     * Render's the actual image source.
     *
     * @see gt#a(Graphics2D)
     */
    @Override
    public void a(Graphics2D g2) {
        // Nothing is painted for the image until the source has loaded, but the later decorations
        // still run.
        if (source.isLoaded()) {
            source.paint(g2, an_(), d(), ao_(), ap_());
        }
        if (G()) {
            if (ke.b(g2)) {
                d(g2);
            }
        }
        // Each extra pass is skipped when the rendering hint already holds the matching ke value.
        if (!ke.n.equals(g2.getRenderingHint(ke.k))) {
            h(g2);
        }
        if (!ke.j.equals(g2.getRenderingHint(ke.g))) {
            g(g2);
        }
    }

    /*
     * @see gt#a(ObjectOutputStream)
     */
    @Override
    public void a(ObjectOutputStream oos) throws IOException {
        // The format version is written as a prefix and checked when reading.
        int version = 1;
        // The version byte must come first so reading can choose the layout before touching any
        // other data.
        oos.writeByte(version);

        super.a(oos);
        // The source state follows the base state; readers of version 1 consume them in this same
        // order.
        getSource().writeState(oos);
    }

    /*
     * @see gt#a(ObjectInputStream)
     */
    @Override
    public void a(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        // Version 0 stored only the url, version 1 stores the whole image source.
        switch (ois.readByte()) {
            case 0:
                super.a(ois);
                // Version 0 streams hold a serialized URL right after the base state.
                setUrl((URL) ois.readObject());
                break;
            case 1:
                super.a(ois);
                getSource().readState(ois);
                break;
            default:
                // Any version other than 0 or 1 is rejected rather than read with a guessed
                // layout.
                throw new a.e.a_2();
        }
    }
}

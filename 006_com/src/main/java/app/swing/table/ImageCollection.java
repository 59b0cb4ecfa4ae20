package app.swing.table;

import java.util.Collection;

/**
 * A source of selectable images, e.g. for image option menus.
 */
interface ImageCollection {
    /** Gets the collection of images. */
    Collection getImages();
}

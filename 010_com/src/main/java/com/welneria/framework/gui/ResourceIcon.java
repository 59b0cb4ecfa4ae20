/*
 * Icon that also exposes a resource name, URL and Image, with a resolver mapping image names to
 * URLs.
 */
package com.welneria.framework.gui;

import java.awt.Image;
import java.net.URL;

import javax.swing.Icon;

public interface ResourceIcon extends Icon {
    public interface ImageUrlResolver {
        URL getImageUrl(String imageName);
    }

    String getResourceName();
    URL getResourceUrl();
    Image getImage();
}

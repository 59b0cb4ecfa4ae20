/*
 * An ImageIcon loaded from a URL or a file name that also carries a name given by the caller,
 * which getName returns unchanged.
 */
package app.graphml.io;

import java.net.URL;

import javax.swing.ImageIcon;

/**
 * ImageIcon that has an associated name
 */
class NamedImageIcon extends ImageIcon {

    public NamedImageIcon(URL url, String name) {
        super(url);
        this.name = name;
    }

    public NamedImageIcon(String filename, String name) {
        super(filename);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    String name;
}

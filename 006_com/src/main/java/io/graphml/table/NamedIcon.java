/*
 * An image icon, loaded from a URL or a file name, that also carries a name fixed at construction
 * and returned by getName.
 */
package io.graphml.table;

import java.net.URL;

import javax.swing.ImageIcon;

class NamedIcon extends ImageIcon {
    String name;

    public NamedIcon(URL url, String name) {
        super(url);
        this.name = name;
    }

    public NamedIcon(String filename, String name) {
        super(filename);
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}

/*
 * Pairs a Swing ImageIcon, loaded from a URL or a file name string, with a text label that
 * getLabel returns unchanged.
 */
package com.welneria.obf.graphml.edgelabel;

import java.net.URL;

import javax.swing.ImageIcon;

class LabeledIcon extends ImageIcon {
    String label;

    public LabeledIcon(URL url, String label) {
        super(url);
        this.label = label;
    }

    public LabeledIcon(String cmbGfx, String label) {
        super(cmbGfx);
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}

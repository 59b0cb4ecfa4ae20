// Stand-in for the commercial JIDE class of this name (com.jidesoft.jdk), written only with the members this project calls.
package com.jidesoft.jdk;

import java.awt.Graphics;
import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.plaf.synth.SynthIcon;

/** Painting helpers that depend on the look and feel in use. */
public final class JdkSpecificClass {
    private JdkSpecificClass() {
    }

    /** Whether the icon is a Synth (e.g. GTK or Nimbus) icon. */
    public static boolean isSynthIcon(Icon icon) {
        return icon instanceof SynthIcon;
    }

    /** Paints an icon in a table cell. */
    public static void paintTableCellIcon(JTable table, Icon icon, Graphics g, int x, int y) {
        icon.paintIcon(table, g, x, y);
    }
}

/*
 * Builds the popup color menu from up to four sections chosen by CheckBoxSpec flags and passes
 * choices on to registered ColorMenuListener objects. Item actions clear popupVisible and then
 * call selectColor. The popup listener calls notifyClosed when the menu hides with the flag still
 * set, so the flag tells a choice apart from a plain close. The palette and recent models are
 * static and shared by every menu.
 */
package app.swing.table;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

class ColorOptionMenu {
    /**
     * Static, so every menu shares one palette model filled from createDefaultColors.
     */
    private static ColorComboBoxModel paletteColors = new ColorPaletteList(40, createDefaultColors());
    /**
     * Static recent-colors model shared by all menus; selectColor passes it each non-null choice.
     */
    private static ColorComboBoxModel recentPalette = new ColorPaletteList(8);
    private JPopupMenu menu;
    /**
     * Starts true. Item actions set it false before selecting so the popup listener skips
     * notifyClosed, and cancel paths set it back to true.
     */
    private boolean popupVisible = true;
    private CheckBoxSpec options;
    private String moreColorsLabel;
    private String noColorLabel;
    private Collection listeners = new ArrayList(); /* <ColorMenuListener> */
    public JPopupMenu getMenu() {
        return menu;
    }

    /**
     * Resolves the two item labels before building the menu. With no environment it reads them
     * from the default environment and, when CellSpec.mode is 0, builds with a null environment
     * and returns. Otherwise a lookup that returns its own key counts as untranslated and is
     * replaced by the default environment's text.
     */
    public ColorOptionMenu(CheckBoxSpec boptions, JComponent parent, EditorEnvironment r) {
        options = boptions;

        if (r == null) {
            moreColorsLabel = CellContext.getDefaultEnvironment().getString("COLOR_OPTION_ITEM.MORE_COLORS");
            noColorLabel = CellContext.getDefaultEnvironment().getString("COLOR_OPTION_ITEM.NO_COLOR");
            if (CellSpec.mode == 0) {
                buildMenu(parent, r);
                return;
            }
        }
        moreColorsLabel = r.getString("COLOR_OPTION_ITEM.MORE_COLORS");
        noColorLabel = r.getString("COLOR_OPTION_ITEM.NO_COLOR");
        if ("COLOR_OPTION_ITEM.MORE_COLORS".equals(moreColorsLabel)) {
            moreColorsLabel = CellContext.getDefaultEnvironment().getString("COLOR_OPTION_ITEM.MORE_COLORS");
        }
        if ("COLOR_OPTION_ITEM.NO_COLOR".equals(noColorLabel)) {
            noColorLabel = CellContext.getDefaultEnvironment().getString("COLOR_OPTION_ITEM.NO_COLOR");
        }
        buildMenu(parent, r);
    }

    /**
     * Adds the sections in a fixed order: no color, palette, recent colors, more colors, each only
     * if its option flag is set. A separator follows each of the first three. Both palette items
     * share one item listener.
     */
    private void buildMenu(JComponent parent, EditorEnvironment r) {
        menu = new JPopupMenu();
        ColorMenuItemListener l = new ColorMenuItemListener(this);
        NoColorAction z = new NoColorAction(this, noColorLabel);
        MoreColorsAction more = new MoreColorsAction(this, moreColorsLabel, r, parent);
        PaletteMenuItem ml2 = new PaletteMenuItem(paletteColors, 8);
        ml2.addPaletteListener(l);
        PaletteMenuItem item = new PaletteMenuItem(recentPalette, 8);
        item.addPaletteListener(l);
        if (this.options.showNoColor()) {
            menu.add(z);
            menu.addSeparator();
        }
        if (this.options.showPalette()) {
            menu.add(ml2);
            menu.addSeparator();
        }
        if (this.options.showRecent()) {
            menu.add(item);
            menu.addSeparator();
        }
        if (this.options.showMoreColors()) {
            menu.add(more);
        }
        menu.addPopupMenuListener(new ColorMenuPopupListener(this));
    }

    /**
     * A null value, sent by the no-color action, skips the recent palette. Listeners are copied to
     * an array first, so a listener that registers another during its callback does not disturb
     * the loop.
     */
    public void selectColor(Object value) {
        if (value != null) {
            recentPalette.indexOfColor((Color) value);
        }

        if (!listeners.isEmpty()) {
            ColorMenuListener[] l = new ColorMenuListener[listeners.size()];
            listeners.toArray(l);
            for (int i = 0; i < l.length; i++) {
                l[i].onSelected(this.menu, value);
            }
        }
    }

    /** Notify all listeners that the popup ColorMenu is about to close */
    public void notifyClosed() {
        if (!listeners.isEmpty()) {
            ColorMenuListener[] l = new ColorMenuListener[listeners.size()];
            listeners.toArray(l);
            for (int i = 0; i < l.length; i++) {
                l[i].onClosed();
            }
        }
    }

    public void addListener(ColorMenuListener l) {
        listeners.add(l);
    }

    /**
     * Returns 40 colors in insertion order, black first and white last; 40 matches the size passed
     * with them when the palette model is created.
     */
    static Collection createDefaultColors() {
        ArrayList colors = new ArrayList();

        colors.add(Color.black);

        colors.add(new Color(0x993300));

        colors.add(new Color(0x333300));

        colors.add(new Color(0x003300));

        colors.add(new Color(0x003366));

        colors.add(new Color(0x000080));

        colors.add(new Color(0x333399));

        colors.add(new Color(0x333333));

        colors.add(new Color(0x800000));

        colors.add(new Color(0xff6600));

        colors.add(new Color(0x808000));

        colors.add(new Color(0x008000));

        colors.add(new Color(0x008080));

        colors.add(Color.blue); // .. "#0000FF"

        colors.add(new Color(0x666699));

        colors.add(new Color(0x808080));

        colors.add(Color.red); // .. "#FF0000"

        colors.add(new Color(0xff9900));

        colors.add(new Color(0x99cc00));

        colors.add(new Color(0x339966));

        colors.add(new Color(0x33cccc));

        colors.add(new Color(0x3366ff));

        colors.add(new Color(0x800080));

        colors.add(new Color(0x999999));

        colors.add(new Color(0xff00ff));

        colors.add(new Color(0xffcc00));

        colors.add(new Color(0xffff00));

        colors.add(Color.green); // .. "#00FF00"

        colors.add(new Color(0x00ffff));

        colors.add(new Color(0x00ccff));

        colors.add(new Color(0x993366));

        colors.add(new Color(0xc0c0c0));

        colors.add(new Color(0xff99cc));

        colors.add(new Color(0xffcc99));

        colors.add(new Color(0xffff99));

        colors.add(new Color(0xccffcc));

        colors.add(new Color(0xccffff));

        colors.add(new Color(0x99ccff));

        colors.add(new Color(0xcc99ff));

        colors.add(Color.white); // .. "#FFFFFF"

        return colors;
    }

    /**
     * Static accessors let the listener and action classes in this package read and change the
     * flag; setPopupVisible returns the state it stores.
     */
    static boolean setPopupVisible(ColorOptionMenu self, boolean state) {
        return (self.popupVisible = state);
    }

    static CheckBoxSpec getOptions(ColorOptionMenu self) {
        return self.options;
    }

    static boolean isPopupVisible(ColorOptionMenu self) {
        return self.popupVisible;
    }
}

// Stand-in for the installer runtime's com.install4j.runtime.beans.LazyUiManagerColor (not the real product): only the members this project calls.
package com.install4j.runtime.beans;

import javax.swing.UIManager;
import java.awt.Color;

/**
 * A color read from the UIManager under a key each time it is used, so it follows changes of the
 * look and feel.
 */
public class LazyUiManagerColor extends Color {
    private static final long serialVersionUID = 1L;

    private final String key;
    private final boolean opaque;
    private final Color lightDefault;
    private final Color darkDefault;

    public LazyUiManagerColor(String key) {
        this(key, false, null, null);
    }

    /**
     * @param opaque whether the alpha of the UIManager color is dropped
     */
    public LazyUiManagerColor(String key, boolean opaque) {
        this(key, opaque, null, null);
    }

    /**
     * @param lightDefault used when the UIManager has no color for the key
     * @param darkDefault  used instead of lightDefault under a dark look and feel; may be null
     */
    public LazyUiManagerColor(String key, Color lightDefault, Color darkDefault) {
        this(key, false, lightDefault, darkDefault);
    }

    private LazyUiManagerColor(String key, boolean opaque, Color lightDefault, Color darkDefault) {
        super(0, true);
        this.key = key;
        this.opaque = opaque;
        this.lightDefault = lightDefault;
        this.darkDefault = darkDefault;
    }

    @Override
    public int getRGB() {
        Color color = UIManager.getColor(key);
        if (color == null) {
            color = darkDefault != null && LightOrDarkColor.isDarkLookAndFeel() ? darkDefault : lightDefault;
        }
        if (color == null) {
            color = Color.BLACK;
        }
        return opaque ? color.getRGB() | 0xFF000000 : color.getRGB();
    }
}

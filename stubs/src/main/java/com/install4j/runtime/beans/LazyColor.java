// Stand-in for the installer runtime's com.install4j.runtime.beans.LazyColor (not the real product): only the members this project calls.
package com.install4j.runtime.beans;

import java.awt.Color;
import java.util.function.Supplier;

/**
 * A color whose value is asked from the supplier each time it is used, so it follows changes of
 * the look and feel.
 */
public class LazyColor extends Color {
    private static final long serialVersionUID = 1L;

    private final transient Supplier<Color> supplier;

    public LazyColor(Supplier<Color> supplier) {
        super(0, true);
        this.supplier = supplier;
    }

    @Override
    public int getRGB() {
        Color color = supplier.get();
        return color == null ? 0xFF000000 : color.getRGB();
    }
}

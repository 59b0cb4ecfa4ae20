/*
 * Shares a set of theme-aware colours, each built from a pair of colours through
 * `ThemeColors.lightOrDark`. Implementers such as `ThreadStatus2` use these constants unqualified,
 * because interface fields are implicitly public, static and final. Each implementer supplies its
 * own `getColor`.
 */
package com.zendeno.core.heap;

import java.awt.Color;

public interface StatusPalette {
    Color GRAY = com.zendeno.core.util.ThemeColors.lightOrDark(new Color(128, 128, 128), new Color(0, 0, 0));
    Color GREEN = com.zendeno.core.util.ThemeColors.lightOrDark(new Color(0, 196, 0), new Color(255, 255, 0));
    Color RED = com.zendeno.core.util.ThemeColors.lightOrDark(new Color(255, 0, 0), new Color(255, 0, 0));
    Color ORANGE = com.zendeno.core.util.ThemeColors.lightOrDark(new Color(255, 196, 0), new Color(0, 0, 255));
    Color CYAN = com.zendeno.core.util.ThemeColors.lightOrDark(new Color(128, 255, 255), new Color(204, 255, 255));
    Color SILVER = com.zendeno.core.util.ThemeColors.lightOrDark(new Color(180, 180, 180), new Color(50, 50, 50));
    Color PURPLE = com.zendeno.core.util.ThemeColors.lightOrDark(new Color(0, 105, 196), new Color(171, 0, 255));

    /**
     * `ThreadStatus2` returns the palette constant its enum constant was built with.
     */
    Color getColor();
}

// Stand-in for the commercial Alloy look and feel interface of this name (com.incors.plaf.alloy, not served on Maven Central), written only with the members this project calls.
package com.incors.plaf.alloy;

import javax.swing.plaf.FontUIResource;

/**
 * The fonts an Alloy theme uses for each kind of text.
 */
public interface AlloyFontTheme {

    FontUIResource getControlTextFont();

    FontUIResource getSystemTextFont();

    FontUIResource getMenuTextFont();

    FontUIResource getUserTextFont();

    FontUIResource getWindowTitleFont();

    FontUIResource getSubTextFont();
}

// Stand-in for the commercial Alloy look and feel class of this name (com.incors.plaf.alloy, not served on Maven Central), written only with the members this project calls.
package com.incors.plaf.alloy;

/**
 * The Alloy theme built on a font theme; a null font theme means the default fonts.
 */
public class DefaultAlloyTheme {

    private final AlloyFontTheme fontTheme;

    public DefaultAlloyTheme(AlloyFontTheme fontTheme) {
        this.fontTheme = fontTheme;
    }
}

// Stand-in for the commercial Alloy look and feel class of this name (com.incors.plaf.alloy, not served on Maven Central), written only with the members this project calls.
package com.incors.plaf.alloy;

import java.util.Properties;

import javax.swing.LookAndFeel;

/**
 * The look and feel itself is not part of this stand-in, so the class cannot be instantiated:
 * choosing it fails and the application keeps its current look and feel.
 */
public abstract class AlloyLookAndFeel extends LookAndFeel {

    private static final Properties properties = new Properties();

    private DefaultAlloyTheme theme;

    public static void setProperty(String key, String value) {
        properties.setProperty(key, value);
    }

    public void setTheme(DefaultAlloyTheme theme, boolean updateUI) {
        this.theme = theme;
    }
}

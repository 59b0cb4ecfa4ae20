package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.basic.BasicLookAndFeel;

/**
 * Stand-in for the JDK's Windows look and feel, which JDK builds for other systems do not hold: jide-oss's styled
 * label painting asks whether this look and feel is installed (and whether it hides mnemonics), and fails without
 * the class. It is never installed here, so that check is always false.
 */
public class WindowsLookAndFeel extends BasicLookAndFeel {

    public static boolean isMnemonicHidden() {
        return false;
    }

    @Override
    public String getName() {
        return "Windows";
    }

    @Override
    public String getID() {
        return "Windows";
    }

    @Override
    public String getDescription() {
        return "Stand-in for the Windows look and feel";
    }

    @Override
    public boolean isNativeLookAndFeel() {
        return false;
    }

    @Override
    public boolean isSupportedLookAndFeel() {
        return false;
    }
}

package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.basic.BasicTreeUI;

/**
 * Stand-in for the JDK's Windows tree UI, which JDK builds for other systems do not hold: the wizard tree's
 * WizardWindowsTreeUi extends it and is installed only when running on Windows. Here it is the basic tree UI.
 */
public class WindowsTreeUI extends BasicTreeUI {
}

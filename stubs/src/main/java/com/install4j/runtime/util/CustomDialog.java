// Stand-in for the installer runtime's com.install4j.runtime.util.CustomDialog (not the real product): only the members this project calls.
package com.install4j.runtime.util;

import javax.swing.JDialog;

/**
 * The installer's dialog windows. The project only tests windows against this type.
 */
public class CustomDialog extends JDialog {
    private static final long serialVersionUID = 1L;
}

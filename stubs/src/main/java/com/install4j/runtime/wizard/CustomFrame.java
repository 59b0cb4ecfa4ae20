// Stand-in for the installer runtime's com.install4j.runtime.wizard.CustomFrame (not the real product): only the members this project calls.
package com.install4j.runtime.wizard;

import javax.swing.JFrame;

/**
 * The installer's frame windows. The project only tests windows against this type.
 */
public class CustomFrame extends JFrame {
    private static final long serialVersionUID = 1L;
}

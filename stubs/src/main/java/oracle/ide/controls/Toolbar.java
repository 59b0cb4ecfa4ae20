// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.ide.controls;

import java.awt.Component;

import javax.swing.JToolBar;

/**
 * The main window's tool bar.
 */
public class Toolbar extends JToolBar {

    public Component newSeparator() {
        return new JToolBar.Separator();
    }
}

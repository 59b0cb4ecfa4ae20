// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.ide.panels;

import javax.swing.JPanel;

/**
 * A page of a settings dialog, filled on entry and read back on exit.
 */
public class DefaultTraversablePanel extends JPanel {

    public void onEntry(TraversableContext context) {
    }

    public void onExit(TraversableContext context) {
    }
}

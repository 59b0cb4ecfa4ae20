// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.ide.controller;

import java.awt.Component;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * The main window's menu bar; items go into a menu in the order of their weights.
 */
public class Menubar extends JMenuBar {
    private static final String WEIGHT = "menuWeight";

    public JMenuItem createMenuItem(IdeAction action, float weight) {
        JMenuItem item = new JMenuItem(action);
        item.putClientProperty(WEIGHT, weight);
        return item;
    }

    public void add(JMenuItem item, JMenu menu, float weight) {
        item.putClientProperty(WEIGHT, weight);
        int index = 0;
        for (Component c : menu.getMenuComponents()) {
            Object w = c instanceof JMenuItem ? ((JMenuItem)c).getClientProperty(WEIGHT) : null;
            if (w instanceof Float && (Float)w > weight) {
                break;
            }
            index++;
        }
        menu.insert(item, index);
    }
}

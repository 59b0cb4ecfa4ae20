// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.ide.controls;

import javax.swing.JButton;

import oracle.ide.controller.IdeAction;

/**
 * A tool bar button for an IDE action.
 */
public class ToolButton extends JButton {

    public ToolButton(IdeAction action) {
        super(action);
        setHideActionText(true);
    }
}

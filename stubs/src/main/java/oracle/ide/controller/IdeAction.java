// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.ide.controller;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Icon;

import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.view.View;

/**
 * An IDE action by command id; the first controller that handles it carries it out.
 */
public class IdeAction extends AbstractAction {
    private static final Map<Integer, IdeAction> ACTIONS = new HashMap<>();

    private final int commandId;
    private final List<Controller> controllers = new ArrayList<>();

    private IdeAction(int commandId, String name, String category, Icon icon, boolean enabled) {
        super(name, icon);
        this.commandId = commandId;
        putValue("Category", category);
        setEnabled(enabled);
    }

    public static synchronized IdeAction get(int commandId, String className, String name, String category,
                                             Integer mnemonic, Icon icon, Object data, boolean enabled) {
        return ACTIONS.computeIfAbsent(commandId, id -> {
            IdeAction action = new IdeAction(id, name, category, icon, enabled);
            if (mnemonic != null) {
                action.putValue(MNEMONIC_KEY, mnemonic);
            }
            return action;
        });
    }

    public static IdeAction get(int commandId, String name, Integer mnemonic) {
        return get(commandId, null, name, null, mnemonic, null, null, true);
    }

    public int getCommandId() {
        return commandId;
    }

    public void addController(Controller controller) {
        controllers.add(controller);
    }

    /**
     * Runs the action in the context of the last active view.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        View view = Ide.getMainWindow().getLastActiveView();
        performAction(view != null ? view.getContext() : null);
    }

    public boolean performAction(Context context) {
        for (Controller controller : new ArrayList<>(controllers)) {
            if (controller.handleEvent(this, context)) {
                return true;
            }
        }
        return false;
    }
}

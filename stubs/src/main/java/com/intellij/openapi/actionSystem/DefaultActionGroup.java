// Stand-in for the IDE's action system, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.actionSystem;

import java.util.ArrayList;
import java.util.List;

public class DefaultActionGroup extends ActionGroup {
    private final List<AnAction> actions = new ArrayList<>();

    public DefaultActionGroup() {
    }

    public DefaultActionGroup(String name, boolean popup) {
        super(name, popup);
    }

    public void add(AnAction action) {
        actions.add(action);
    }

    public void addAction(AnAction action) {
        actions.add(action);
    }

    public void add(AnAction action, Constraints constraints) {
        int index = actions.size();
        if (constraints.myAnchor == Anchor.FIRST) {
            index = 0;
        } else if (constraints.myAnchor == Anchor.BEFORE || constraints.myAnchor == Anchor.AFTER) {
            AnAction relative = ActionManager.getInstance().getAction(constraints.myRelativeToActionId);
            int at = actions.indexOf(relative);
            if (at >= 0) {
                index = constraints.myAnchor == Anchor.BEFORE ? at : at + 1;
            }
        }
        actions.add(index, action);
    }

    public void addSeparator() {
        actions.add(Separator.getInstance());
    }

    public void removeAll() {
        actions.clear();
    }

    public int getChildrenCount() {
        return actions.size();
    }

    @Override
    public AnAction[] getChildren(AnActionEvent e) {
        return actions.toArray(new AnAction[0]);
    }
}

/*
 * Menu action that collects the analyze actions a ViewFactory registers and shows them as a JMenu.
 * The constructor lets the factory fill the action list before it builds the first menu, then sets
 * the text, icons and description. The other methods pass tree attachment, enabled state, view
 * reloads and the action context on to each action in list order. findAction and getAction look
 * actions up by class and return the first match.
 */
package com.zendeno.frontend.analysis.actions;

import com.welneria.framework.gui.MenuAction;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.ui.view.menu.actions.TreeAction;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;
import com.zendeno.frontend.analysis.view.ViewFactory;
import com.zendeno.frontend.calltree.node.ActionContext;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JTree;

/**
 * Action that shows the analyze actions as a menu.
 */
public class AnalyzeMenu extends MenuAction implements TreeAction {
  /**
   * Loaded once and shared by all instances.
   */
  private static final Icon smallIcon = Resources.getIcon("analyze_16.png");
  private static final Icon largeIcon = Resources.getIcon("analyze_24.png");
  private final List<ResultViewAction> actions;
  
  private ViewFactory owner;

  public AnalyzeMenu(ViewFactory owner) {
    this.owner = owner;
    actions = new ArrayList<>();
    // Must come before buildMenu, which only adds the actions already in the list.
    owner.registerModes(actions);
    
    JMenu menu = buildMenu();
    setMenu(menu, 0);
    setText(CommonViewsMessages.getString("analyze.action"));
    putValue(Action.SMALL_ICON, smallIcon);
    putValue("largeIcon", largeIcon);
    setDescription(CommonViewsMessages.getString("analyze.action"));
  }

  public boolean hasNoActions() {
    return actions.isEmpty();
  }
  
  public JMenu getMenu() {
    // Builds a new menu on each call and returns null when no actions were registered.
    return hasNoActions() ? null : buildMenu();
  }
  
  public JMenu buildMenu() {
    JMenu menu = new MenuAction.ActionMenu((String) getValue(Action.NAME));
    configureMenu(menu);
    for (ResultViewAction action : actions) {
      menu.add(action);
    }
    return menu;
  }
  
  @Override
  public boolean isSeparator() {
    return false;
  }

  @Override
  public void attachTree(JTree treeModel) {
    for (ResultViewAction action : actions) {
      action.attachTree(treeModel);
    }
  }
  
  /**
   * Sets the enabled state of all child actions according to the given state.
   */
  public void updateActions(boolean threadDumps, boolean timed, boolean sampling) {
    for (ResultViewAction action : actions) {
      // The live-session flag is read from the owner's settings for each action.
      action.updateEnabled(threadDumps, timed, sampling, owner.getSettings().isLiveSession());
    }
  }

  @Override
  public boolean isCheckable() {
    return false;
  }

  public void resetActions() {
    for (ResultViewAction action : actions) {
      action.reloadViews();      
    }
  }

  public void applyState(ActionContext context) {
    for (ResultViewAction action : actions) {
      action.setContext(context);
    }
  }

  /**
   * Returns the action of the given class or, if {@code subclass} is set, of a subclass of it.
   * Returns null if there is no such action.
   */
  public ResultViewAction findAction(Class<? extends ResultViewAction> cls, boolean subclass) {
    for (ResultViewAction action : actions) {
      Class<? extends ResultViewAction> actionClass = action.getClass();
      // With subclass false only an action of exactly cls matches; with true any action whose
      // class is cls or extends it does. The first match in list order wins.
      if (subclass ? cls.isAssignableFrom(actionClass) : actionClass == cls) {
        return action;
      }
    }
    return null;
  }

  public void runInlineAsync() {
    ResultViewAction action = findAction(InlineAsyncAction.class, true);
    if (action != null) {
      // Runs the action with a synthetic event whose source is this menu, id 0 and an empty
      // command.
      action.actionPerformed(new ActionEvent(this, 0, ""));
    } else {
      throw new RuntimeException("Inline async executions action not found");
    }
  }
  
  public <T extends ResultViewAction> T getAction(Class<T> cls) {
    // isInstance also matches subclasses; the first match in list order is returned, and
    // IllegalStateException is thrown when there is none.
    return actions.stream().filter(cls::isInstance).map(cls::cast).findFirst()
            .orElseThrow(() -> new IllegalStateException("No action found for class " + cls.getName()));
  }
}

/*
 * Menu offering three liveness modes: live, GCed and all objects, each backed by an inner toolbar
 * action. Choosing an item stores its mode in the menu and fires VIEW_MODE_PROPERTY, with the old
 * and new mode, to the listener given at construction. The items are radio items in one
 * ButtonGroup. selectMode sets the mode and the selection directly without firing that event. The
 * menu's enabled state can follow another action's "enabled" property.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.ObservableAction;
import com.welneria.framework.gui.ShortcutMenu;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.listener.ListUtil;
import com.zendeno.core.messages.LivenessMode;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

/**
 * Menu (popup menu and button) to switch between the live objects, GCed objects
 * and all objects modes.
 *
 */
public class LivenessModeMenu extends ShortcutMenu {
  public static final String VIEW_MODE_PROPERTY = "viewMode";
  private static final String ENABLED_PROPERTY = "enabled";
  private static final Icon liveIcon16 = DialogUtil.getIcon("gcmode_live_16.png");
  private static final Icon liveIcon24 = DialogUtil.getIcon("gcmode_live_24.png");
  private static final Icon gcedIcon16 = DialogUtil.getIcon("gcmode_gced_16.png");
  private static final Icon gcedIcon24 = DialogUtil.getIcon("gcmode_gced_24.png");
  private static final Icon allIcon16 = DialogUtil.getIcon("gcmode_all_16.png");
  private static final Icon allIcon24 = DialogUtil.getIcon("gcmode_all_24.png");

  /**
   * Starts at LIVE, which matches the first item that buildItems selects.
   */
  private LivenessMode mode = LivenessMode.LIVE;
  /**
   * With radioMode true, buildItems creates radio items that share modeGroup, and getSelectedLabel
   * relies on that group existing.
   */
  private boolean radioMode = true;
  private ButtonGroup modeGroup;

  public LivenessModeMenu(ObservableAction icon,
                          PropertyChangeListener l) {
    // The label starts empty and buildItems sets the real text.
    super("");
    buildItems();
    addPropertyChangeListener(l);
    // Passing null here leaves the menu's enabled state independent.
    bindEnabledTo(icon);
  }

  /**
   * Returns the text of the selected item in the group, or "" if none is selected. The cast
   * assumes every group member is a radio menu item.
   */
  public String getSelectedLabel() {
    Enumeration<AbstractButton> elements = modeGroup.getElements();

    while (elements.hasMoreElements()) {
      JRadioButtonMenuItem item = (JRadioButtonMenuItem)elements.nextElement();

      if (item.isSelected()) {
        return item.getText();
      }
    }

    return "";
  }

  /**
   * Stores the mode and selects the matching item, returning its index in the popup. Given the
   * build order LIVE, GCED, ALL, the mode ALL returns 2. If no item matches, it returns -1, but
   * the mode is still stored. setSelected fires no action event, so no VIEW_MODE_PROPERTY change
   * goes out.
   */
  public int selectMode(LivenessMode mode) {
    this.mode = mode;

    int count = getPopupMenu().getComponentCount();
    for (int i = 0; i < count; i++) {
      JMenuItem item = (JMenuItem)getPopupMenu().getComponent(i);
      LivenessModeAction action = (LivenessModeAction)item.getAction();
      if (action.mode == mode) {
        item.setSelected(true);
        return i;
      }
    }

    return -1;
  }

  public void bindEnabledTo(ObservableAction icon) {
    if (icon == null) return;
  
    // Only later "enabled" changes are mirrored; the action's current enabled value is not read
    // here.
    icon.addPropertyChangeListener(evt -> {
      if (evt.getPropertyName().equals(ENABLED_PROPERTY))
        setEnabled((Boolean)evt.getNewValue());
    });
  }

  private void buildItems() {
    setText(FrontendMessages.getMessage("change.liveness.mode.action"));

    LivenessModeAction[] actions = new LivenessModeAction[] {
        new LivenessModeAction(LivenessMode.LIVE, liveIcon16, liveIcon24, FrontendMessages.getMessage("live.objects.toolbar")),
        new LivenessModeAction(LivenessMode.GCED, gcedIcon16, gcedIcon24, FrontendMessages.getMessage("gced.objects.toolbar")),
        new LivenessModeAction(LivenessMode.ALL, allIcon16, allIcon24, FrontendMessages.getMessage("all.objects.toolbar"))
    };

    if (radioMode) modeGroup = new ButtonGroup();

    for (int i = 0; i < actions.length; i++) {
      LivenessModeAction action = actions[i];
      if (radioMode) {
        JRadioButtonMenuItem item = new JRadioButtonMenuItem(action);
        // The component name is the enum constant name, for example LIVE.
        item.setName(action.mode.name());
        add(item);
        modeGroup.add(item);
        // The first item, LIVE, starts selected to agree with the mode field's default.
        if (i == 0 && radioMode) item.setSelected(true);
      } else {
        add(new JMenuItem(action));
      }
    }
  }

  private class LivenessModeAction extends ToolbarAction {

    private LivenessMode mode;

    private LivenessModeAction(LivenessMode mode,
                              Icon icon,
                              Icon largeIcon,
                              String toolbarText) {
      // The item label comes from the mode's own label formatted by ListUtil, while the toolbar
      // text comes from the messages.
      setName4(ListUtil.formatLabel(mode.getLabel()));
      putValue(SMALL_ICON, icon);
      putValue("largeIcon", largeIcon);
      setToolbarText(toolbarText);

      this.mode = mode;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // The old mode is read before it is overwritten so listeners get both. Choosing the
      // already-current mode passes equal values, and a component's property change is not
      // reported in that case.
      LivenessMode oldMode = LivenessModeMenu.this.mode;
      LivenessModeMenu.this.mode = mode;
      LivenessModeMenu.this.firePropertyChange(VIEW_MODE_PROPERTY, oldMode, mode);
    }
  }

}

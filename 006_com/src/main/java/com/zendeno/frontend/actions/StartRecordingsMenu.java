/*
 * Drop-down toolbar action whose menus list one item per recording profile from the config store,
 * then a separator and the frontend's export and view actions. Each menu built by getSizeMode is
 * recorded in menus, and profile items are cached by profile in itemsByProfile. setEnabled pushes
 * its state to both. refresh clears the cache and refills every recorded menu from the current
 * profile list.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.EnabledSyncAction;
import com.welneria.framework.gui.MenuToolbarAction;
import com.welneria.framework.platform.WeakHashSet;
import com.google.common.collect.Maps;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.session.ConfigStore;
import com.zendeno.settings.FeatureSet;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class StartRecordingsMenu extends MenuToolbarAction {
  private static final Icon smallIcon = FrontendUtil.loadImage("start_recordings_16.png");
  private static final Icon largeIcon = FrontendUtil.loadImage("start_recordings_24.png");
  private Map itemsByProfile = Maps.newHashMap();
  private FrontendFrame frontend;
  private WeakHashSet menus = new WeakHashSet();

  public StartRecordingsMenu(FrontendFrame frontend) {
    this.frontend = frontend;
    // The field initializers have already run here, so getSizeMode can use the item cache and the
    // menu set.
    this.init(this.getSizeMode(), 0);
    this.putValue("Name", "Start Recording Profile");
    this.putValue("ShortDescription", "Start the recordings in the selected recording profile");
    this.putValue("SmallIcon", smallIcon);
    this.putValue("largeIcon", largeIcon);
    this.putValue("toolbarText", new String[]{"Start", "Recordings"});
    this.setEnabled(false);
  }

  public JMenu getSizeMode() {
    JMenu s = new EnabledSyncAction(this, "Start Recordings");
    s.setIcon(smallIcon);
    this.addProfileItems(s);
    // A newly built menu takes the action's current enabled state.
    s.setEnabled(this.isEnabled());
    this.menus.add(s);
    return s;
  }

  private void addProfileItems(JMenu menu) {
    ConfigStore settings = ConfigStore.getInstance();
    List profiles = settings.getOptionsStore().getRecordingProfiles();
    Iterator it = profiles.iterator();

    FeatureSet profile;
    StartRecordingsMenuItem mi;
    // Each item is fetched from the cache, or created and cached, and then added to the menu at
    // the end of the loop step.
    for (; it.hasNext(); menu.add(mi)) {
      profile = (FeatureSet) it.next();
      mi = (StartRecordingsMenuItem) this.itemsByProfile.get(profile);
      if (mi == null) {
        mi = new StartRecordingsMenuItem(profile, this.frontend);
        this.itemsByProfile.put(profile, mi);
      }
    }

    // The test uses the cache, which refresh clears first, so after a refresh the cache is empty
    // exactly when there are no profiles.
    if (this.itemsByProfile.size() == 0) {
      JMenuItem placeholder = menu.add("(no recording profiles defined)");
      placeholder.setEnabled(false);
    }

    menu.addSeparator();
    menu.add(this.frontend.getExportAction());
    menu.add(this.frontend.getViewAction2());
  }

  @Override
  protected boolean shouldCopyIcons() {
    return false;
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    Iterator it = this.menus.iterator();

    JMenu menu;
    while (it.hasNext()) {
      menu = (JMenu) it.next();
      menu.setEnabled(enabled);
    }

    it = this.itemsByProfile.values().iterator();

    while (it.hasNext()) {
      StartRecordingsMenuItem mi = (StartRecordingsMenuItem) it.next();
      mi.setEnabled(enabled);
    }

  }

  /**
   * The menus are emptied and refilled rather than replaced, so existing references to them stay
   * valid. The cache is cleared first so that fresh items are built.
   */
  public void refresh() {
    this.itemsByProfile.clear();
    Iterator it = this.menus.iterator();

    while (it.hasNext()) {
      JMenu menu = (JMenu) it.next();
      menu.removeAll();
      this.addProfileItems(menu);
    }

  }
}

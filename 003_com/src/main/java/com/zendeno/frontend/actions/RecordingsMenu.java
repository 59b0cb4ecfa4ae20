/*
 * Builds a menu action whose submenu lists one start-recording entry for each recording setting in
 * the global configuration catalog, followed by a separator and the session's stop-recordings and
 * recording-settings actions. Entries are cached per setting, so populating the menu again reuses
 * the same action objects. The enable state set on the menu is pushed to every cached entry. reset
 * empties the cache before delegating, so the next population builds fresh entries.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.IconResource;
import com.welneria.framework.gui.MenuAction;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.settings.RecordingSettings;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.FrontendMessages;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JMenu;

public class RecordingsMenu extends MenuAction {
  private static final IconResource icon = DialogUtil.loadIcon("start_recordings.svg");

  /**
   * Keyed by RecordingSettings equality, so two equal settings share one action; entries stay here
   * until reset, even if their setting leaves the catalog.
   */
  private Map<RecordingSettings, RecordingAction> recordingItems = new HashMap<>();
  private FrontendSession frame;

  public RecordingsMenu(FrontendSession frame) {
    super(false);
    this.frame = frame;

    setupMenu();
    setActionName(FrontendMessages.getMessage("start.recordings.action"));
    putValue("ShortDescription", FrontendMessages.getMessage("start.recordings.description"));
    icon.applyTo(this);
    setToolbarText(FrontendMessages.getMessage("start.recordings.toolbar"));
    // Runs the override below, but at this point the cache is still empty, so only the menu's own
    // state changes.
    setEnabled(false);
  }

  @Override
  public String getMenuText() {
    return FrontendMessages.getMessage("start.recordings.menu");
  }

  @Override
  protected Icon getMenuIcon() {
    return icon.getIcon();
  }

  @Override
  protected void populateMenu(JMenu menu) {
    Set<RecordingSettings> mcpRecordingSettings = ConfigManager.getInstance().getCatalog().getRecordingSettings();

    for (RecordingSettings mcpRecordingSetting : mcpRecordingSettings) {
      // computeIfAbsent returns the cached action for a setting seen in an earlier population and
      // creates one only for new settings.
      addToMenu((RecordingAction) recordingItems.computeIfAbsent(mcpRecordingSetting, s -> new RecordingAction(s, frame)), menu);
    }
    // This tests the cache rather than the current catalog set, so the disabled placeholder
    // appears only when no entry has ever been cached since the last reset.
    if (recordingItems.isEmpty()) {
      menu.add(FrontendMessages.getMessage("start.recordings.empty.menu")).setEnabled(false);
    }
    menu.addSeparator();
    addToMenu(frame.getStopRecordingsAction(), menu);
    addToMenu(frame.getRecordingSettingsAction(), menu);
  }

  @Override
  public void setEnabled(boolean b) {
    super.setEnabled(b);
    // Only entries already cached are updated; an entry created by a later population is not
    // covered by this call.
    for (RecordingAction recordingAction : recordingItems.values()) {
      recordingAction.setEnabled(b);
    }
  }

  @Override
  public void reset() {
    recordingItems.clear();
    super.reset();
  }
}

/*
 * Enumerates the states of the host's update indicator. Each constant carries a localized label,
 * an optional HTML info template, an optional icon and whether acting on it leads anywhere.
 * UpdateManager.handlePhase maps each phase to the dialog it opens. getStatusText fills the
 * template with the application name and, when there is one, the available entry's version. NONE
 * has an empty label, no template and no icon, so its icon and status text are null.
 */
package com.welneria.framework.update;

import com.welneria.framework.AppContext;
import com.welneria.framework.localization.MessageBundle.HtmlBuilder;
import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.StyledLabelUtil;
import com.install4j.api.update.UpdateDescriptorEntry;

import javax.swing.Icon;

public enum UpdatePhase {
  NONE("", null, null, false),
  AVAILABLE(Messages.getString("update.phase.available"), Messages.buildHtml("update.phase.available", "{0} is available.<p>Click to download the new version in the background.</p>"), "updater_16.png", true),
  MAJOR_AVAILABLE(Messages.getString("update.phase.major.available"), Messages.buildHtml("update.phase.major.available", "A major new version is available.<p>Click to see more information.</p>"), "major_available_16.png", true),
  DOWNLOADING(Messages.getString("update.phase.downloading"), Messages.buildHtml("update.phase.downloading", "{0} is being downloaded.<p>Please wait until the download has completed.</p>"), "downloading_16.png", false),
  DOWNLOADED(Messages.getString("update.phase.downloaded"), Messages.buildHtml("update.phase.downloaded", "{0} has been downloaded.<p>Click to install the new version.</p>"), "downloaded_16.png", true);

  /**
   * Not final because it is assigned only when an icon name is given; it stays null for NONE.
   */
  private Icon icon;
  private final String label;
  private final HtmlBuilder infoTemplate;
  private final boolean actionable;

  UpdatePhase(String label, HtmlBuilder infoTemplate, String iconName, boolean actionable) {
    this.label = label;
    this.infoTemplate = infoTemplate;
    this.actionable = actionable;
    if (iconName != null) {
      // Icons are loaded once per constant, when the enum class is initialized.
      icon = IconLoader.getIcon(iconName);
    }
  }

  public Icon getIcon() {
    return icon;
  }

  public boolean isDownloading() {
    return this == DOWNLOADING;
  }

  public String getStatusText() {
    String appName = AppContext.getInstance().getApplicationName();
    UpdateDescriptorEntry pendingEntry = UpdateManager.getAvailableEntry();
    // For an application "Foo" and new version 2.0 this yields "Foo {2.0:b}", a StyledLabelUtil
    // markup form. Without an available entry, a localized generic phrase built from the
    // application name is used instead.
    String updateText = pendingEntry != null ? appName + " {" + pendingEntry.getNewVersion() + ":b}" : Messages.getString("new.version.of.0", appName);
    // The text fills the {0} placeholder, so AVAILABLE reads "Foo {2.0:b} is available."
    // MAJOR_AVAILABLE's template has no placeholder, so the text has no effect there.
    return infoTemplate != null ? StyledLabelUtil.fromXhtml(infoTemplate.format(updateText)) : null;
  }
  
  public boolean isActionable() {
    return actionable;
  }

  @Override
  public String toString() {
    return label;
  }
}

/*
 * Base class for each page of the settings tree: the panel wraps itself in a scroll pane that
 * never scrolls horizontally and passes most queries (session config, excluded names, dialog,
 * dirty flag, save permission) to its SettingsHost. Closing and leaving are tied to save
 * permission: canClose applies changes when saving is allowed and otherwise calls validateChanges,
 * which snapshots the change tracker; onLeave restores that tracker when saving is not allowed.
 * Hyperlinks in link panes become navigation requests on the host.
 */
package com.zendeno.frontend.settings;

import com.welneria.framework.gui.BasePanel;
import com.welneria.framework.gui.ChangeTracker;
import com.welneria.framework.gui.LinkPane;
import com.welneria.framework.gui.SettingsScrollPane;
import com.welneria.framework.gui.StackedDialog;
import com.welneria.framework.gui.UiConstants;
import com.welneria.framework.gui.tree.TreeItem;
import com.zendeno.backend.ClassPathProvider;
import com.zendeno.settings.ConfigCategory;
import com.zendeno.config.SessionConfig;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.DialogUtil;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.Scrollable;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.HyperlinkEvent;

public abstract class SettingsPanel extends BasePanel implements TreeItem, ClassPathProvider, Scrollable {
  protected final static int alignStart = UiConstants.radioButtonWidth;
  protected final static int alignEnd = UiConstants.checkBoxWidth;

  private SettingsHost settingsHost;
  /**
   * Tracks edits made on this panel; validateChanges snapshots it and onLeave restores it when
   * saving is not allowed.
   */
  private ChangeTracker changeTracker = new ChangeTracker(this);
  private SettingsScrollPane scrollPane;
  /**
   * Set as a side effect of getPreferredSize and read by getScrollableTracksViewportHeight; null
   * until the first preferred-size query.
   */
  private Dimension cachedSize;

  public SettingsPanel(SettingsHost host) {
    super(host);
    this.settingsHost = host;

    // The scroll pane, not the panel itself, is what getComponent hands to the tree; horizontal
    // scrolling is off because the panel always tracks the viewport width.
    scrollPane = new SettingsScrollPane(this);
    scrollPane.setBorder(null);
    scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

    // Both the viewport and the pane are non-opaque so the background behind them shows through.
    scrollPane.getViewport().setOpaque(false);
    scrollPane.setOpaque(false);
  }

  @Override
  public Dimension getPreferredScrollableViewportSize() {
    return getPreferredSize();
  }

  @Override
  public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
    return 10;
  }

  @Override
  public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
    return 100;
  }

  @Override
  public boolean getScrollableTracksViewportWidth() {
    return true;
  }

  /**
   * Stretches to the viewport only when the content is shorter than it: a cached height of 300 in
   * a 500-pixel viewport fills all 500, while 700 leaves the panel at 700 with a vertical scroll
   * bar; before any layout query cachedSize is null and the answer is false.
   */
  @Override
  public boolean getScrollableTracksViewportHeight() {
    return (cachedSize != null) && (cachedSize.height < scrollPane.getViewport().getHeight());
  }

  /**
   * Preferred size is the minimum size, recorded in cachedSize on every call.
   */
  @Override
  public Dimension getPreferredSize() {
    return cachedSize = getMinimumSize();
  }

  public SettingsHost getHost() {
    return settingsHost;
  }

  protected SessionConfig getSessionSettings() {
    return settingsHost.getSessionConf();
  }

  /**
   * The class path this provider reports is whatever the host returns as its excluded names.
   */
  @Override
  public java.util.List<String> getClassPath() {
    return settingsHost.getExcludedNames();
  }

  public void setExcludedNames(java.util.List<String> names) {
    settingsHost.setExcludedNames(names);
  }

  @Override
  public StackedDialog getDialog() {
    return getHost().getDialog();
  }

  @Override
  public void onEnter() {
    super.onEnter();
  }

  @Override
  public void markDirty() {
    settingsHost.setDirty(true);
  }

  @Override
  public void onLeave() {
    super.onLeave();

    if (!isSaveAllowed()) {
      changeTracker.restore();
    }
  }

  /**
   * Final, so the choice stays fixed: when saving is allowed the result of applyChanges decides,
   * otherwise validateChanges does; a false result keeps the dialog open.
   */
  @Override
  public final boolean canClose() {
    if (isSaveAllowed()) {
      return applyChanges();
    }

    return validateChanges();
  }

  protected abstract boolean applyChanges();

  /**
   * Default for read-only sessions: records the tracker state and always allows closing;
   * subclasses may override.
   */
  protected boolean validateChanges() {
    changeTracker.snapshot();
    return true;
  }

  public boolean isSaveAllowed() {
    return settingsHost.isSaveAllowed();
  }

  public void onOpen() {}
  public void onSave() {}

  @Override
  public Collection<? extends TreeItem> getChildren() {
    return null;
  }

  @Override
  public Icon getIcon(boolean open) {
    return null;
  }

  @Override
  public JComponent getComponent() {
    // scrollPane is null only before the constructor assigns it, for example if this is called
    // while the superclass constructor runs; then the panel itself is returned.
    return scrollPane != null? scrollPane: this;
  }

  @Override
  public void refreshLayout() {
    revalidate();
  }

  @Override
  public boolean isCollapsible() {
    return false;
  }

  @Override
  public void onDeselect() {}

  public interface ActivationListener {
    void activated(SettingsPanel comp);
  }

  @Override
  public boolean isEditable() {
    return false;
  }

  @Override
  public void onDispose() {}

  // Link descriptions name either a probe category or a settings panel class.
  protected final LinkPane withHyperlinks(LinkPane comp) {
    // Only ACTIVATED events navigate. The description is first compared, case-sensitively, with
    // every ConfigCategory name; a match selects that category's view and stops; otherwise it is
    // treated as a fully qualified class name, and names that do not resolve to a SettingsPanel
    // subclass are ignored.
    comp.addHyperlinkListener(e -> {
      if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
        String description = e.getDescription();
        for (var category: ConfigCategory.values()) {
          if (category.name().equals(description)) {
            getHost().selectViewFor(category);
            return;
          }
        }

        var cls = findViewClass(description);
        if (cls != null) {
          getHost().openView(cls);
        }
      }
    });

    return comp;
  }

  @SuppressWarnings("unchecked")
  private Class<? extends SettingsPanel> findViewClass(String description) {
    try {
      Class<?> parentClass = Class.forName(description);
      if (!SettingsPanel.class.isAssignableFrom(parentClass)) {
        return null;
      }

      return (Class<? extends SettingsPanel>) parentClass;
    } catch (ClassNotFoundException e) {
      return null;
    }
  }

  /**
   * Call before changing settings: when saving is not allowed a warning is shown on the host
   * dialog and false is returned, otherwise true with no message.
   */
  protected boolean checkModifiable() {
    if (!isSaveAllowed()) {
      DialogUtil.showMessage(
        getDialog(),
        FrontendMessages.getMessage("settings.not.modifiable.alert"),
        FrontendMessages.getMessage("settings.not.modifiable.message"),
        JOptionPane.WARNING_MESSAGE
      );

      return false;
    }

    return true;
  }
}

/*
 * Base settings page that shows an editable tree of config entries of type T next to a header and
 * description. The constructor runs initTree and then buildUi, both overridable, so subclass hooks
 * execute before subclass constructor bodies. onActivate fills the tree from getConf, and
 * validateSettings commits pending tree edits before saving the entries back. As ListCallbacks, it
 * also gives the tree access to the dialog host and the frame.
 */
package com.zendeno.frontend.methodlist;

import com.welneria.framework.gui.DialogParent;
import com.welneria.framework.gui.HelpLinkLabel;
import com.welneria.framework.gui.HtmlText;
import com.zendeno.config.entries.ClassFilterEntry;
import com.zendeno.config.entries.ConfigEntry;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.dialogs.SettingsContext;
import com.zendeno.frontend.dialogs.SettingsPanel;
import com.zendeno.frontend.dialogs.methodlist.tree.ListCallbacks;
import com.zendeno.frontend.dialogs.methodlist.tree.TreeModelBase;

import javax.swing.Icon;

import net.miginfocom.swing.MigLayout;

public abstract class MethodListPanel<T extends ClassFilterEntry> extends SettingsPanel implements ListCallbacks {
  /**
   * This field is assigned once in initTree, during construction.
   */
  private TreeModelBase<T> callTree;

  protected MethodListPanel(SettingsContext host) {
    super(host);
    // The tree must be created before buildUi, because buildUi adds callTree to the layout.
    initTree();
    buildUi();
  }

  protected abstract String getDescription();

  protected abstract Icon getIcon();

  protected abstract ConfigEntry<T> getConf();

  protected abstract TreeModelBase<T> createTreeModel();

  protected abstract String getFeatureName();

  protected abstract String getConfigKey();

  protected void initTree() {
    callTree = createTreeModel();
  }

  protected void buildUi() {
    // The layout has one growing column and two rows separated by an unrelated gap, and the second
    // row grows to hold the tree.
    setLayout(new MigLayout("insets 0", "[grow]", "[]unrel[grow]"));

    HelpLinkLabel header = new HelpLinkLabel(HelpLinkLabel.createLinkText(getFeatureName(), getConfigKey()));
    header.setIcon(getIcon());
    // The split option keeps the header and the description on the first row, with the tree below
    // them.
    add(header, "split, aligny top, gapright 10");
    add(wrapDescription(new HtmlText(getDescription())), "growx, wrap");
    add(callTree, "grow");
  }

  @Override
  protected boolean usesScrollPane() {
    return true;
  }

  protected TreeModelBase<T> getTree() {
    return callTree;
  }

  @Override
  public void onActivate() {
    super.onActivate();
    // The tree is reloaded from the config on every activation, replacing any entries that were
    // edited but not saved.
    callTree.setEntries(getConf().getEntries());
  }

  @Override
  protected boolean validateSettings() {
    // Committing first means edits still pending in the tree are included in the entries that are
    // saved.
    callTree.commit();
    getConf().saveEntries(callTree.getEntries());
    return true;
  }

  @Override
  public DialogParent getDialog() {
    return getHost().getDialogHost();
  }

  @Override
  public FrontendContext getFrame() {
    // The cast assumes the host's parent context is a FrontendContext; any other type throws
    // ClassCastException.
    return (FrontendContext) getHost().getParentContext();
  }

  @Override
  public void onHidden(boolean documentationView) {
    getHost().setPanelVisible(true);
  }
}

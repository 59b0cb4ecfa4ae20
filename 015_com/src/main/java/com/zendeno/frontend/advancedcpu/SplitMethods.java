/*
 * Maintains the list of methods whose call tree nodes are split into branches by a configurable
 * script, backed by the session's split settings. Loading and saving are inherited from
 * MethodListPanel through getConf. registerSplitMethod lets other code add a method from a
 * descriptor; when an equal entry is already present, it updates that entry instead of adding a
 * duplicate.
 */
package com.zendeno.frontend.advancedcpu;

import com.zendeno.settings.SplitScriptConfig;
import com.zendeno.config.entries.ConfigEntry;
import com.zendeno.viewfilter.method.SplitMethod;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.dialogs.SettingsContext;
import com.zendeno.frontend.methodlist.MethodListPanel;
import com.zendeno.frontend.dialogs.methodlist.tree.SplitTreeModel;
import com.zendeno.frontend.dialogs.methodlist.tree.TreeModelBase;
import com.zendeno.frontend.dialogs.methodlist.tree.TreeNodeView;

import javax.swing.Icon;

public class SplitMethods extends MethodListPanel<SplitMethod> {
  public static final String TITLE = "Split Methods";
  /**
   * This key is used for the header help link and for the registration in buildUi.
   */
  private static final String SPLIT_KEY = "zendeno.callTree.splitting";

  public static final Icon ICON = DialogUtil.loadIcon("split_32.png");

  public SplitMethods(SettingsContext host) {super(host);}

  @Override
  public String getTitle() {
    return TITLE;
  }

  @Override
  protected String getDescription() {
    return "<html>This list contains methods that should be split into <b>multiple branches in the " +
           "call tree</b>, similarly to request splitting " +
           "of the servlet probe. A <b>configurable script</b> returns a string that is " +
           "displayed above the actual method node. For example, you can split the call " +
           "tree for different argument values<br><br>" +
           "If this feature is abused, the call tree can become very large, adding significant overhead.";
  }

  @Override
  protected Icon getIcon() {
    return ICON;
  }

  protected SplitScriptConfig getSplitConf() {
    // The split settings are fetched from the host's current session config on each call rather
    // than held in a field.
    return getHost().getSessionConf().getSplitSettings();
  }

  @Override
  protected TreeModelBase<SplitMethod> createTreeModel() {
    // This is called from the base constructor before this class's constructor body runs, so it
    // must not depend on instance fields of this class.
    return new SplitTreeModel(this);
  }

  @Override
  protected String getFeatureName() {
    return "call tree splitting";
  }

  @Override
  protected String getConfigKey() {
    return SPLIT_KEY;
  }

  @Override
  public String getAlreadyRegisteredMessage() {
    return "The selected method is already registered as a split method";
  }

  @Override
  protected void buildUi() {
    super.buildUi();
    DialogUtil.getInstance().register(this, SPLIT_KEY);
  }

  public void registerSplitMethod(MethodDescriptor2 methodDesc) {
    // The lookup key is built only from the class name, method name and signature of the
    // descriptor; the tree model decides whether an existing entry counts as a match.
    TreeModelBase<SplitMethod> tree = getTree();
    SplitMethod newState = new SplitMethod(methodDesc.getClassName(),
                                                                               methodDesc.getMethodName(),
                                                                               methodDesc.getMethodSignature());
    SplitMethod existing = tree.findEntry(newState);
    // An already registered method is re-enabled instead of being added a second time
    if(existing != null) {
      // The existing entry's enabled option is set to true, so a previously disabled entry becomes
      // active again.
      existing.getOptions().setEnabled(true);
      tree.removeEntry(existing);
      ((TreeNodeView) tree.getView().getRoot()).refresh();
    } else {
      // A new entry is added only when findEntry returned null, so the same method is never listed
      // twice through this path.
      tree.addEntry(newState);
    }
  }

  @Override
  protected ConfigEntry<SplitMethod> getConf() {
    // The split settings serve as the source for onActivate and the target for validateSettings in
    // the base class.
    return getSplitConf();
  }
}

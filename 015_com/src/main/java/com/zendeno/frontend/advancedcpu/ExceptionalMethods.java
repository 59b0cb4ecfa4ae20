/*
 * Shows and edits the list of methods whose exceptional invocations are split in the call tree,
 * stored in the session's outlier detection configuration. It fills in the hooks of
 * MethodListPanel. The base constructor calls createTreeModel and buildUi. The base onActivate
 * loads entries through getConf, and the base validateSettings writes them back through getConf.
 */
package com.zendeno.frontend.advancedcpu;

import com.zendeno.config.OutlierConfig;
import com.zendeno.config.entries.ConfigEntry;
import com.zendeno.config.entries.ExceptionalEntry;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.dialogs.SettingsContext;
import com.zendeno.frontend.methodlist.MethodListPanel;
import com.zendeno.frontend.dialogs.methodlist.tree.ExceptionalTreeModel;
import com.zendeno.frontend.dialogs.methodlist.tree.TreeModelBase;

import javax.swing.Icon;

public class ExceptionalMethods extends MethodListPanel<ExceptionalEntry> {
  public static final String TITLE = "Exceptional Methods";
  /**
   * The same key serves as the help link key in the header (through getConfigKey) and as the key
   * this panel is registered under in buildUi.
   */
  private static final String OUTLIER_DETECTION_KEY = "zendeno.advancedCpu.outlierDetection";

  public static final Icon ICON = DialogUtil.loadIcon("exceptional_32.png");

  public ExceptionalMethods(SettingsContext host) {super(host);}

  @Override
  public String getTitle() {
    return TITLE;
  }

  @Override
  protected String getDescription() {
    // The link target is the fully qualified class name of MethodCallRecordingPanel rather than a
    // URL, so renaming or moving that class changes the link.
    return "<html>This list contains methods whose <b>exceptional invocations are split in the call tree</b>. " +
           "Exceptional invocations are those where the total time spent in the method is much more time than " +
           "the median time for that method.<br><br>" +
           "You can find methods with pronounced exceptional invocations in the <b>outlier detection view</b> " +
           "and add them from there.<br><br>" +

           "Exceptional invocations are only recorded if the " +
           "<a href=\"" + MethodCallRecordingPanel.class.getName() + "\">method call " +
           "recording type</a> is set to <b>Instrumentation</b>.";
  }

  @Override
  protected Icon getIcon() {
    return ICON;
  }

  protected OutlierConfig getOutlierConf() {
    // The config is looked up through the host on every call instead of being cached, so it
    // follows whatever session config the host currently holds.
    return getHost().getSessionConf().getOutlierDetection();
  }

  @Override
  protected TreeModelBase<ExceptionalEntry> createTreeModel() {
    // This runs from the base constructor, before this subclass's constructor body, so it must not
    // rely on instance fields of this class.
    return new ExceptionalTreeModel(this, true, false);
  }

  @Override
  protected String getFeatureName() {
    return "outlier detection and exceptional method recording";
  }

  @Override
  protected String getConfigKey() {
    return OUTLIER_DETECTION_KEY;
  }

  @Override
  public String getAlreadyRegisteredMessage() {
    return "The selected method is already registered for exceptional method recording";
  }

  @Override
  protected void buildUi() {
    super.buildUi();
    // The registration runs after the base layout has been built, and like it, during the base
    // constructor.
    DialogUtil.getInstance().register(this, OUTLIER_DETECTION_KEY);
  }

  @Override
  protected ConfigEntry<ExceptionalEntry> getConf() {
    // OutlierConfig is handed to the base class as the ConfigEntry that entries are loaded from
    // and saved to.
    return getOutlierConf();
  }
}

/*
 * Options dialog for the allocation views, where the user picks either cumulated allocations for
 * all classes or a selected class or package, a liveness type, and whether the views auto-update.
 * createComponents builds the controls, addListeners routes scope and liveness changes to
 * actionPerformed, and createContent lays them out. selectPackage and selectClasses let other code
 * preset a selection after checking class resolution. The auto-update choice is written to the
 * session configuration on both OK and cancel.
 */
package com.zendeno.frontend.allocation;

import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.InfoTextUtils;
import com.welneria.framework.gui.SegmentedSelector;
import com.welneria.framework.gui.SizeConstants;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.SessionConfig;
import com.zendeno.core.model.ClassRef;
import com.zendeno.core.protocol.RecordingType;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.comm.command.LivenessMode;
import com.zendeno.core.request.RecordingStream;
import com.zendeno.core.comm.message.AllocationMode;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.ui.controls.ClassSelectorPanel;
import com.zendeno.frontend.aggregation.LivenessComboBox;
import com.zendeno.frontend.views.calltree.options.OptionsPanelBase;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class AllocationOptionsPanel extends OptionsPanelBase implements ClassSelectorPanel.ClassResolutionChecker {
  public static final String AUTO_UPDATE_CHECKBOX_NAME = "autoUpdateCheckBox";
  public static final String ALL_CLASSES_LABEL = "All classes";

  private static final int UNSET_INDEX = -1;
  private static final int DEFAULT_INDENT = 400 * -1;

  private SegmentedSelector<AllocationScope> scopeSelector;
  private ClassSelectorPanel classSelector;
  private LivenessComboBox livenessSelector;
  private JCheckBox autoUpdateCheckBox;

  public AllocationOptionsPanel(FrontendContext context) {
    super(context, "Allocation Options");
  }

  /**
   * Casts the base class's main frame. getMainFrame below returns this value, and because this
   * method calls the inherited getMainFrame, the two do not recurse.
   */
  protected FrontendContext getFrontendContext() {
    return (FrontendContext) super.getMainFrame();
  }

  /**
   * A null owner is replaced by the dialog window before the resolution check.
   */
  @Override
  public boolean checkClassResolutionEnabled(Window dialogOwner) {
    if (dialogOwner == null)
      dialogOwner = getDialogWindow();
    return ClassResolutionHelper.checkClassResolution(dialogOwner, getSession());
  }

  public ClassSelectorPanel getClassSelector() {
    return classSelector;
  }

  public ClassInfo findClassInfo(String className) {
    return classSelector.findClass(className);
  }

  public LivenessMode getLivenessType() {
    return livenessSelector.getLivenessType();
  }

  public RecordingStream getSelectedFilter() {
    return classSelector.getFilter();
  }

  /**
   * Returns the fixed all-classes label in cumulated scope, and the class selector's text
   * otherwise.
   */
  public String getSelectionLabel() {
    if (scopeSelector.isSelected(AllocationScope.ALL_CUMULATED)) {
      return ALL_CLASSES_LABEL;
    }
    return classSelector.getSelectionText();
  }

  /**
   * Forces live liveness when allocation resolution is off for the session. In the mode without
   * class resolution, an unresolved class selection switches the scope to cumulated.
   */
  public void applySessionSettings() {
    SessionConfig sessionConf = getSession().getSessionConf();
    if (!LivenessComboBox.isAllocResolutionEnabled(sessionConf) && livenessSelector.getLivenessType() != LivenessMode.LIVE) {
      livenessSelector.setLivenessType(LivenessMode.LIVE);
    }
    if (sessionConf.getAllocationMode() == AllocationMode.LIVE_AND_GCED_WO_CLASS_RES) {
      if (!classSelector.isResolved())
        scopeSelector.select(AllocationScope.ALL_CUMULATED);
    }
  }

  /**
   * Returns every control to its defaults: cumulated scope, empty selection, live liveness, and a
   * class selector disabled to match.
   */
  public void resetAllocationMode() {
    scopeSelector.select(AllocationScope.ALL_CUMULATED);
    classSelector.clearSelection();
    livenessSelector.setLivenessType(LivenessMode.LIVE);
    updateClassSelectorEnabled();
  }

  /**
   * The selection mode is applied before the package lookup. A package that is not found therefore
   * still leaves the scope on a selected class or package with an empty class selection, and a
   * message is shown.
   */
  public boolean selectPackage(String packageName, LivenessMode livenessType, Window dialogOwner) {
    if (!checkClassResolutionEnabled(dialogOwner))
      return false;
    applySelection(livenessType);
    boolean result = classSelector.select(new RecordingStream(packageName), true);
    if (!result) {
      DialogUtil.showMessage(dialogOwner, "The package " + packageName + "\ncould not be found.\n", null, 0);
      return false;
    }
    return true;
  }

  public boolean selectClasses(ClassRef[] classRefs, LivenessMode livenessType, Window dialogOwner) {
    if (!checkClassResolutionEnabled(dialogOwner))
      return false;
    // A non-live liveness that the selector does not yet allow triggers confirmLiveMode and
    // returns false without touching the selection, whatever the confirmation does.
    if (livenessType != LivenessMode.LIVE && !livenessSelector.isLiveModeAllowed()) {
      livenessSelector.confirmLiveMode(dialogOwner);
      return false;
    }
    applySelection(livenessType);
    classSelector.select(new RecordingStream(classRefs, getSession().getClassRegistry()
        .getResolver()), true);
    return true;
  }

  public void setLiveness(LivenessMode livenessType) {
    livenessSelector.setLivenessType(livenessType);
  }

  /**
   * The reset sets live liveness, so the requested liveness must be set last or it would be
   * overwritten.
   */
  private void applySelection(LivenessMode livenessType) {
    resetAllocationMode();
    scopeSelector.select(AllocationScope.SELECTED);
    updateClassSelectorEnabled();
    livenessSelector.setLivenessType(livenessType);
  }

  /**
   * Only scope changes are handled here, by updating whether the class selector is enabled;
   * liveness changes and all other events go to the base class.
   */
  @Override
  public void actionPerformed(ActionEvent evt) {
    Object source = evt.getSource();
    if (scopeSelector.isEventSource(source)) {
      updateClassSelectorEnabled();
    } else {
      super.actionPerformed(evt);
    }
  }

  public boolean isAllCumulated() {
    return scopeSelector.isSelected(AllocationScope.ALL_CUMULATED);
  }

  @Override
  protected int getInitialWidth() {
    return UNSET_INDEX;
  }

  @Override
  protected int getInitialHeight() {
    return DEFAULT_INDENT;
  }

  /**
   * The fields created here are used by addListeners, initValues and createContent. The
   * auto-update box starts selected, and onVisibilityChanged later overrides that value.
   */
  @Override
  protected void createComponents() {
    super.createComponents();

    scopeSelector = new SegmentedSelector<AllocationScope>(AllocationScope.values());

    classSelector = new ClassSelectorPanel(getSession().getClassRegistry());
    classSelector.setResolutionChecker(this);

    livenessSelector = new LivenessComboBox(getSession());

    autoUpdateCheckBox = new JCheckBox("Auto-update the allocation views periodically", true);
    autoUpdateCheckBox.setName(AUTO_UPDATE_CHECKBOX_NAME);
  }

  @Override
  protected void addListeners() {
    super.addListeners();
    scopeSelector.addActionListener(this);
    livenessSelector.addActionListener(this);
  }

  @Override
  protected void initValues() {
    super.initValues();

    updateClassSelectorEnabled();
  }

  /**
   * The class selector is editable only in the selected class or package scope.
   */
  private void updateClassSelectorEnabled() {
    boolean enabled = scopeSelector.isSelected(AllocationScope.SELECTED);
    classSelector.setEnabled(enabled);
  }

  @Override
  protected JComponent createContent() {
    JPanel panel = new JPanel(new MigLayout("insets 0, hidemode 3, wrap", "[grow, fill]"));

    panel.add(buildAllocationTypePanel());

    panel.add(buildUpdateOptionsPanel());

    return panel;
  }

  private JPanel buildAllocationTypePanel() {
    JPanel panel = new JPanel(new MigLayout("wrap, insets 0", "[grow]"));
    EditorUiUtils.addSectionTitle(panel, "Type of Allocations to be Shown");

    scopeSelector.addTo(panel);

    panel.add(classSelector, "growx, gapleft" + SizeConstants.INDENT);

    panel.add(new JLabel("Liveness type: "), "newline para, split");
    livenessSelector.addTo(panel);

    return panel;
  }

  private JPanel buildUpdateOptionsPanel() {
    JPanel panel = new JPanel(new MigLayout("wrap, insets 0", "[grow]"));
    EditorUiUtils.addSectionTitle(panel, "Update Options");
    panel.add(autoUpdateCheckBox);
    InfoTextUtils.addHelpText(
        autoUpdateCheckBox,
        panel,
        "For large heaps, calculating the allocation call tree and hot spots can take a considerable amount of time. "
            + "Auto-updating these views can add significant overhead in this case.");
    return panel;
  }

  @Override
  protected String getHelpTopic() {
    return null;
  }

  @Override
  protected boolean isScrollable() {
    return false;
  }

  /**
   * In the selected scope, an empty class selection rejects OK: the input gets focus, a message is
   * shown and false is returned. Otherwise the auto-update setting is stored and the configuration
   * is saved asynchronously.
   */
  @Override
  protected boolean onOk() {
    if (scopeSelector.isSelected(AllocationScope.SELECTED)) {
      if (classSelector.isSelectionEmpty()) {
        classSelector.focusInput();
        DialogUtil.showMessage(getDialogWindow(), "Please select a class or a package.", null, 2);
        return false;
      }
    }

    saveAutoUpdateSetting();
    ConfigManager.getInstance().saveAsync();

    return true;
  }

  /**
   * Cancel also stores the auto-update choice in the session configuration, but does not start a
   * configuration save.
   */
  @Override
  protected boolean onCancel() {
    saveAutoUpdateSetting();
    return true;
  }

  private void saveAutoUpdateSetting() {
    getSession().getSessionConf().setAutoUpdateAllocations(autoUpdateCheckBox.isSelected());
  }

  /**
   * When the dialog is shown, a read-only connection forces auto-update off and disables the box,
   * and liveness can only be changed for recordings that are not JFR.
   */
  @Override
  public void onVisibilityChanged(boolean visible) {
    if (visible) {
      boolean readonly = getSession().getConnection().isReadOnly();
      SessionConfig sessionConf = getSession().getSessionConf();
      autoUpdateCheckBox.setSelected(!readonly && sessionConf.isAutoUpdateAllocations());
      autoUpdateCheckBox.setEnabled(!readonly);

      livenessSelector.setEnabled(getFrontendContext().getConnection().getRecordingType() != RecordingType.JFR);
    }
    super.onVisibilityChanged(visible);
  }

  @Override
  protected FrontendContext getMainFrame() {
    return getFrontendContext();
  }

  /**
   * Scope choices for the segmented selector; toString returns the label text.
   */
  public enum AllocationScope {
    ALL_CUMULATED("Allocations cumulated for all classes"),
    SELECTED("Allocations for a selected class or package");

    private String label;

    AllocationScope(String label) {
      this.label = label;
    }

    @Override
    public String toString() {
      return label;
    }
  }
}

/*
 * Dialog panel for choosing which allocations the allocation views show: all classes or a chosen
 * class or package, a liveness mode, and whether the views auto-update. Components are built in
 * createComponents, get listeners in bindListeners, and are placed by createContent. The class
 * selector is enabled only while the selected-class radio button is on. Choosing a class or a
 * non-live liveness first checks the session's allocation recording settings; when they are
 * missing, the user is asked to enable them, which rewrites the session's recording type and
 * reapplies the profiling settings. The auto-update flag is read from the session when the dialog
 * is shown and written back on apply or create.
 */
package com.zendeno.frontend.memory.allocation;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.YesNo;
import com.zendeno.core.comm.command.AllocTreeCollection;
import com.zendeno.core.comm.command.ClassFilter;
import com.zendeno.core.comm.command.LivenessMode;
import com.zendeno.core.comm.response.tree.BaseNode;
import com.zendeno.core.model.HeapItemClass;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.export.MethodSelector;
import com.zendeno.frontend.export.WindowCheck;
import com.zendeno.frontend.history.combo.ModeComboBox;
import com.zendeno.frontend.i.a.table.TitledFormPanel;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.Session;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class AllocationOptionsDialog extends TitledFormPanel implements WindowCheck
{
  private static final String VIEW_KEY = "zendeno.views.memory.allocationOptions";

  private static final int DEFAULT_WIDTH = 400;
  /**
   * Returned as the default height.
   */
  private static final int DEFAULT_INDEX = -1;

  private JRadioButton allClassesButton, selectedClassButton;
  private ButtonGroup buttonGroup;
  private MethodSelector classSelector;
  private ModeComboBox livenessCombo;
  private JCheckBox autoUpdateCheckBox;

  public AllocationOptionsDialog(FrontendFrame f)
  {
    super(f, "Allocation Options");
  }

  @Override
  public boolean canOpen(Window window)
  {
    // A null window falls back to the dialog's own window for any prompt.
    if (window == null)
      window = getWindow();

    Session sc = getTarget().getActiveSession();

    // An explicit setting takes precedence over the allocation mode
    Boolean explicitSetting = (Boolean) sc.getAllocFlags().get("enableAllocClassResolution");
    boolean classResolutionEnabled;

    if (explicitSetting != null)
      classResolutionEnabled = explicitSetting.booleanValue();
    else
      classResolutionEnabled = sc.getAllocTreeRecordingType() != AllocTreeCollection.LIVE_AND_GCED_WO_CLASS_RES;

    // The result returned below is the state read above, so even if the user enables the feature
    // in this prompt, the current call still reports false.
    if (!classResolutionEnabled)
      enableClassResolution(window);

    return classResolutionEnabled;
  }

  public MethodSelector getClassSelector()
  {
    return classSelector;
  }

  public BaseNode findClassInfo(String className)
  {
    return classSelector.findNode(className);
  }

  public LivenessMode getLiveness()
  {
    return livenessCombo.getMode();
  }

  public ClassFilter getClassFilter()
  {
    return classSelector.getSelection();
  }

  public String getSelectedClassName()
  {
    // In all-classes mode a fixed label is returned; otherwise the selector's text is used.
    if (allClassesButton.isSelected())
      return "All classes";

    return classSelector.getText();
  }

  public String getLivenessName()
  {
    return livenessCombo.getSelectedLabel();
  }

  public void resetSelection()
  {
    // Back to all classes, an empty selector and the first liveness entry; the selector is then
    // disabled.
    allClassesButton.setSelected(true);
    classSelector.clearSelection();
    livenessCombo.setSelectedIndex(0);
    updateClassSelectorState();
  }

  public boolean selectPackage(String packageName, LivenessMode liveness, Window parentWindow)
  {
    // Returns false without touching the selection when class resolution is not available.
    if (!canOpen(parentWindow))
      return false;

    applyLiveness(liveness);

    MethodSelector s = classSelector;
    // The selection has already been reset by applyLiveness, so on failure the dialog is left with
    // an empty class selection and shows an error naming the package.
    boolean ok = s.applySelection(new ClassFilter(packageName), true);

    if (ok == false)
      FrontendUtil.showMessage(parentWindow, "The package " + packageName + '\n' +
                                             "could not be found." + '\n',
                               JOptionPane.ERROR_MESSAGE);
    return ok;
  }

  public boolean selectClasses(HeapItemClass[] itemClasses, LivenessMode liveness, Window parentWindow)
  {
    if (!canOpen(parentWindow))
      return false;

    // A non-live liveness also needs class resolution in the sense of isClassResolutionEnabled;
    // otherwise GC recording is offered and false is returned whatever the answer.
    if (liveness != LivenessMode.LIVE && !isClassResolutionEnabled()) {
      enableGcRecording(parentWindow);
      return false;
    }
    applyLiveness(liveness);

    MethodSelector s = classSelector;

    // The result of applySelection is ignored, so success is reported once the checks above pass.
    s.applySelection(new ClassFilter(itemClasses, getTarget().getSessionView().getCurrentTypeInfo()), true);

    return true;
  }

  public void setLiveness(LivenessMode liveness)
  {
    livenessCombo.setMode(liveness);
  }

  private void applyLiveness(LivenessMode liveness)
  {
    // resetSelection sets the liveness back to index 0, so the requested liveness must be set
    // after it, not before.
    resetSelection();
    selectedClassButton.setSelected(true);
    updateClassSelectorState();

    livenessCombo.setMode(liveness);
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    Object source = e.getSource();

    // Radio button clicks only switch whether the class selector is enabled.
    if ((source == allClassesButton) || (source == selectedClassButton))
      updateClassSelectorState();
    else
    if (source == livenessCombo) {
      // The popup is closed before validation, which may open a question dialog.
      livenessCombo.hidePopup();
      validateLivenessSelection();
    } else
      super.actionPerformed(e);
  }

  public boolean isAllClassesSelected()
  {
    return allClassesButton.isSelected();
  }

  @Override
  protected int getDefaultHeight()
  {
    return DEFAULT_INDEX;
  }

  @Override
  protected int getDefaultWidth()
  {
    return DEFAULT_WIDTH;
  }

  @Override
  protected void createComponents()
  {
    super.createComponents();

    allClassesButton = new JRadioButton("Allocations cumulated for all classes", true);
    selectedClassButton = new JRadioButton("Allocations for a selected class or package", false);

    buttonGroup = new ButtonGroup();
    buttonGroup.add(allClassesButton);
    buttonGroup.add(selectedClassButton);

    classSelector = new MethodSelector(getTarget().getSessionView());
    classSelector.setWindowFilter(this);

    livenessCombo = new ModeComboBox();

    autoUpdateCheckBox = new JCheckBox("Auto-update the allocation views periodically");
  }

  @Override
  protected void bindListeners()
  {
    super.bindListeners();

    allClassesButton.addActionListener(this);
    selectedClassButton.addActionListener(this);

    livenessCombo.addActionListener(this);
  }

  @Override
  protected void layoutComponents()
  {
    super.layoutComponents();

    // Matches the selector's enabled state to the initial radio choice, so it starts disabled
    // under all classes.
    updateClassSelectorState();
  }

  private void updateClassSelectorState()
  {
    boolean isSelected = selectedClassButton.isSelected();
    classSelector.setEnabled(isSelected);
  }

  @Override
  protected JComponent createContent()
  {
    final JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow, fill]", "[][]"));

    panel.add(buildAllocationTypePanel());
    panel.add(buildUpdatePanel());

    return panel;
  }

  private JPanel buildAllocationTypePanel()
  {
    final JPanel panel = new JPanel(new MigLayout("wrap", "[grow]", 
      "[][]0[]para[]"));

    setTitledBorder(panel, "Type of Allocations to be Shown");

    panel.add(allClassesButton);
    panel.add(selectedClassButton);

    // The indent by the radio button width lines the selector up under the radio button text.
    panel.add(classSelector, "growx, gapleft" + SwingUtils.RADIO_BUTTON_WIDTH);

    panel.add(new JLabel("Liveness type: "), "split");
    panel.add(livenessCombo, "growx");

    return panel;
  }

  private JPanel buildUpdatePanel()
  {
    final JPanel panel = new JPanel(new MigLayout("wrap", "[grow]", "[]"));

    setTitledBorder(panel, "Update Options");

    panel.add(autoUpdateCheckBox);
    
    return panel;
  }

  @Override
  protected String getTitleText()
  {
    return null;
  }

  @Override
  protected boolean shouldDecorate()
  {
    return false;
  }

  @Override
  protected String getTitle()
  {
    return VIEW_KEY;
  }

  private boolean enableClassResolution(Window parentWindow)
  {
    boolean success = false;
    FrontendFrame target = getTarget();

    // When the feature is disabled in session control, only an information message is shown and
    // false is returned.
    if (target.getSessionControl().isFeatureDisabled())
      showNotEnabledMessage("Class resolution", parentWindow);
    else
    {
      YesNo answer = (YesNo)
        FrontendUtil.askEnumOption(parentWindow,
                              "Class resolution must be enabled on the features tab of the profiling settings" + '\n' +
                              "dialog to select a single class or package for the allocation views." + '\n' +
                              '\n' +
                              "This setting increases profiling overhead considerably." + '\n' +
                              '\n' +
                              "Do you want to enable this feature for this session?",
                              YesNo.YES, YesNo.NO, 2);

      // On yes, the recording type becomes LIVE_AND_GCED, the profile id is set to the empty
      // string and the settings are applied; success is the result of applyProfilingSettings, and
      // a no answer leaves it false.
      if (answer.isYes()) {
        Session sc = target.getSession2();
        sc.setAllocTreeRecordingType(AllocTreeCollection.LIVE_AND_GCED);
        sc.setRecordingProfileId("");

        success = target.applyProfilingSettings(getWindow(), true);
      }
    }
    return success;
  }

  private void showNotEnabledMessage(String caption, Window parentWindow)
  {
    FrontendUtil.showMessage(parentWindow,
                        caption + " was not enabled in the profiling settings." + '\n' +
                        "Please change the allocation call stack recording settings on the \"Memory Profiling\" tab" + '\n' +
                        "of the profiling settings dialog and profile your application again.",
                        JOptionPane.INFORMATION_MESSAGE);
  }

  private void validateLivenessSelection()
  {
    if (livenessCombo.getSelectedIndex() > 0) {
      if (!isClassResolutionEnabled()) {
        if (!enableGcRecording(getWindow())) {
          // Any entry after the first needs GC recording; when the user declines or the settings
          // are not applied, the combo falls back to the first entry.
          livenessCombo.setSelectedIndex(0);
        }
      }
    }
  }

  /**
   * Here any explicit setting counts as enabled, whatever its value, and otherwise only LIVE_ONLY
   * mode counts as disabled, unlike canOpen.
   */
  private boolean isClassResolutionEnabled()
  {
    Session sc = getTarget().getActiveSession();

    Boolean explicitSetting = (Boolean) sc.getAllocFlags().get("enableAllocClassResolution");
    if (explicitSetting != null)
      return true;

    // For example, LIVE_AND_GCED_WO_CLASS_RES counts as enabled here, while canOpen treats the
    // same type as disabled.
    return (sc.getAllocTreeRecordingType() != AllocTreeCollection.LIVE_ONLY);
  }

  private boolean enableGcRecording(Window parentWindow)
  {
    boolean success = false;
    final FrontendFrame target = getTarget();

    if (target.getSessionControl().isFeatureDisabled())
      showNotEnabledMessage("Garbage collector allocation recording", parentWindow);
    else
    {
      YesNo answer = (YesNo)
        FrontendUtil.askEnumOption(parentWindow,
                              "Garbage collector allocation recording must be enabled on the features tab of the" + '\n' +
                              "profiling settings dialog to select this liveness mode." + '\n' +
                              '\n' +
                              "This setting increases profiling overhead considerably." + '\n' +
                              '\n' +
                              "Do you want to enable this feature for this session?",
                              YesNo.YES, YesNo.NO, 2);

      if (answer.isYes()) {
        Session sc = target.getSession2();

        // The current radio choice decides whether class resolution is recorded along with GC
        // data.
        if (allClassesButton.isSelected())
          sc.setAllocTreeRecordingType(AllocTreeCollection.LIVE_AND_GCED_WO_CLASS_RES);
        else
          sc.setAllocTreeRecordingType(AllocTreeCollection.LIVE_AND_GCED);

        sc.setRecordingProfileId("");

        // Unlike enableClassResolution, this applies the settings against the frame's window
        // handle.
        success = target.applyProfilingSettings(target.getWindowHandle(), true);
      }
    }
    return success;
  }

  @Override
  protected boolean isCreateAllowed()
  {
    // Selected-class mode with an empty selector blocks creation, moves focus to the selector's
    // button and shows a warning.
    if (selectedClassButton.isSelected() && classSelector.isEmpty()) {
      classSelector.focusButton();
      FrontendUtil.showMessage(getWindow(), "Please select a class or a package.",
                          JOptionPane.WARNING_MESSAGE);
      return false;
    }

    // On create, the auto-update flag and the config store defaults are saved; onApply saves only
    // the flag.
    saveUpdateOption();
    ConfigStore.getInstance().saveDefault();
    return true;
  }

  protected boolean onApply()
  {
    saveUpdateOption();
    return true;
  }

  private void saveUpdateOption()
  {
    getTarget().getSession2().setAutoUpdateAllocationViews(autoUpdateCheckBox.isSelected());
  }

  @Override
  public void setShown(boolean active)
  {
    // Reloading from the session on show discards checkbox changes that were never saved from an
    // earlier showing.
    if (active)
      autoUpdateCheckBox.setSelected(getTarget().getSession2().isAutoUpdateAllocationViews());

    super.setShown(active);
  }

}

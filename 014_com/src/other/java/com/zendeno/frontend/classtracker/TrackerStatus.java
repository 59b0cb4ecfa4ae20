/*
 * Dialog panel for editing the class tracker options: the tracked classes or packages, whether all
 * objects or only recorded objects are used, and the liveness type. Opening it copies the
 * session's ClassTrackerSettings into the controls. Confirming validates the input, writes all
 * three options back and saves the configuration asynchronously. Radio button events keep the
 * liveness selector enabled only while recorded objects are selected.
 */
package com.zendeno.frontend.classtracker;

import com.welneria.framework.gui.ComponentGroup;
import com.welneria.framework.gui.RadioButtonGroup;
import com.zendeno.frontend.DialogUtils;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.memory.MemoryTypeComboBox;
import com.zendeno.frontend.summaryview.TitledPanelBase;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.view.ClassTrackerSettings;
import com.zendeno.view.config.option.ObjectSource;

import java.awt.event.ActionEvent;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class TrackerStatus extends TitledPanelBase
{
  private static final int WIDTH = 350;
  private static final int HEIGHT = 400;
  private ClassOrPackageAddDialog trackedList;
  private RadioButtonGroup<ObjectSource> objectsSelector;
  private MemoryTypeComboBox livenessSelector;
  /**
   * True after a confirm that changed the object scope or the liveness type; a change to the
   * tracked list alone leaves it false.
   */
  private boolean changed;

  public TrackerStatus(SessionFrame owner)
  {
    super(owner, "Class Tracker Options");
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    // Radio button events only update whether the liveness selector is enabled; every other action
    // goes to the base class.
    if (this.objectsSelector.containsButton(source))
      updateLivenessEnabled();
    else
      super.actionPerformed(e);
  }

  @Override
  public void setVisible2(boolean value)
  {
    // The controls are loaded only when the panel opens, so hiding it leaves their state as it
    // was.
    if (value) {
      ClassTrackerSettings config = getSessionFrame().getSessionConf().getClassTrackerSettings();

      this.objectsSelector.select(config.getObjectScope());
      this.livenessSelector.setSelectedType(config.getLivenessType());
      this.trackedList.setSelections(config.getSelections());

      this.objectsSelector.setEnabled(true);
      updateLivenessEnabled();

      // Reset on every opening, so isChanged reflects only the latest confirm.
      this.changed = false;
    }

    super.setVisible2(value);
  }

  public boolean isChanged() {
    return this.changed;
  }

  @Override
  protected int getPreferredHeight() {
    return 350;
  }

  @Override
  protected int getPreferredWidth() {
    return 400;
  }

  @Override
  protected void onCreate() {
    super.onCreate();

    // The components built here are used later by onBind and createContent, which would fail on
    // null fields without them.
    this.trackedList = new ClassOrPackageAddDialog(getParentComponent(), getSessionFrame().getMainPanel());
    this.objectsSelector = new RadioButtonGroup<>(new ObjectSource[] { ObjectSource.ALL_OBJECTS, ObjectSource.RECORDED_OBJECTS });

    this.livenessSelector = new MemoryTypeComboBox();
  }

  @Override
  protected void onBind()
  {
    super.onBind();
    this.objectsSelector.addListener(this);
  }

  @Override
  protected JComponent createContent()
  {
    JPanel result = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[grow][]"));

    result.add(this.trackedList, "grow");

    result.add(createOptionsPanel(), "growx");

    return result;
  }

  private JPanel createOptionsPanel() {
    JPanel result = new JPanel(new MigLayout("insets 0, wrap", "[][grow]"));

    result.add(new JLabel("Objects: "));

    Box box = Box.createHorizontalBox();
    this.objectsSelector.addTo(box);
    box.add(new ComponentGroup("Both the \"All Objects\" and the \"Recorded Objects\" views have a \"Add to Class Tracker\" action in the context menu that lets you conveniently add selected classes to the class tracker.", (JComponent[]) this.objectsSelector.getButtons2().toArray(new JComponent[0])));

    result.add(box);

    result.add(new JLabel("Liveness: "));

    this.livenessSelector.addTo(result);

    return result;
  }

  @Override
  protected String getTitleText()
  {
    return "Select the classes or packages to be tracked:";
  }

  @Override
  protected boolean canConfirm()
  {
    // With nothing selected, a message is shown and returning false keeps the dialog from
    // confirming.
    if (this.trackedList.getSelectionCount() == 0) {
      DialogUtils.showMessage(getParentComponent(), "Please select at least one class or package.", null, 2);

      return false;
    }

    ClassTrackerSettings config = getSessionFrame().getSessionConf().getClassTrackerSettings();

    // Computed before the settings are overwritten, by comparing the stored values with the
    // choices in the controls.
    this.changed = ((config.getObjectScope() != this.objectsSelector.getSelected()) || (config.getLivenessType() != this.livenessSelector.getSelectedType()));

    config.setObjectScope(this.objectsSelector.getSelected());
    config.setSelections(this.trackedList.getSelections());
    config.setLivenessType(this.livenessSelector.getSelectedType());

    ProfilerConfig.getInstance().saveAsync();
    return true;
  }

  private void updateLivenessEnabled() {
    this.livenessSelector.setEnabled(this.objectsSelector.getSelected() == ObjectSource.RECORDED_OBJECTS);
  }
}

/*
 * Shows a dialog that lists methods with excessive measurement overhead, along with a checkbox to
 * disable auto-tuning. The caller fills the list with setHotSpots and reads the outcome back
 * through getIgnoredMethods and isDisableAutoTuning. createComponents builds the list panel and
 * the checkbox, and createContentPanel then lays them out under an icon and an HTML header. On
 * close, if auto-tuning is being disabled while methods remain in the list, confirmClose asks the
 * user again, and choosing cancel keeps the dialog open.
 */
package com.zendeno.frontend.cpu.view;

import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.ActionLabels;
import com.zendeno.model.filter.MethodFilter;
import com.zendeno.frontend.dialogs.session.filter.MethodListModel;
import com.zendeno.frontend.dialogs.session.filter.MethodListPanel;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.Resources;

import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Lists methods with excessive instrumentation overhead and offers to add them to the ignored methods.
 */
public class OverheadHotSpotsDialog extends BaseDialog {

  private static final String AUTO_TUNING_KEY = "zendeno.callTree.autoTuning";
  public static final Icon OVERHEAD_ICON = Resources.getIcon("excessive_overhead_32.png");
  private MethodListPanel hotSpotsPanel;
  private FrontendFrame frontend;
  private JCheckBox disableTuningCheckBox;

  public OverheadHotSpotsDialog(FrontendFrame aFrontend) {
    super(aFrontend.getParentWindow());
    frontend = aFrontend;
    setupDialog();
  }

  public void setHotSpots(List<MethodFilter> aHotSpots) {
    hotSpotsPanel.setMethods(aHotSpots);
  }

  public List<MethodFilter> getIgnoredMethods() {
    // Returns the panel's current list, so it reflects edits made in the dialog and is empty after
    // a discard in confirmClose.
    return hotSpotsPanel.getMethods();
  }

  public boolean isDisableAutoTuning() {
    return disableTuningCheckBox.isSelected();
  }

  protected String getSettingsKey() {
    return AUTO_TUNING_KEY;
  }

  protected String getDialogTitle() {
    return CpuMessages.getString("overhead.hot.spots.title");
  }

  protected void createComponents() {
    super.createComponents();
    // The panel gets its own MethodListModel built from the frontend, with this dialog passed as
    // its owner.
    hotSpotsPanel = new MethodListPanel(new MethodListModel(frontend), this, false, false, null);
    disableTuningCheckBox = new JCheckBox(CpuMessages.getString("disable.auto.tuning.checkbox"));
  }

  protected JComponent createContentPanel() {
    // The layout has one growing column with three rows: the header, the list (after an unrelated
    // gap, taking all extra height) and the checkbox.
    JPanel result = new JPanel(new MigLayout("insets 0", "[grow]", "[]unrel[grow][]"));
    result.add(new JLabel(OVERHEAD_ICON), "split, aligny top, gapright 10");
    result.add(new HtmlLabel(CpuMessages.getHtml("overhead.hotspots.header", "Some methods with excessive instrumentation overhead have been detected. They are called very frequently, their execution times are very short, and the time required for measuring those calls is disproportional.<p>Since they distort the overall picture, ZendeNo recommends that you <b>add these methods to the list of ignored methods</b>.</p><p>You can edit the list of ignored methods in the filter settings section of the session settings.</p>")), "growx, wrap");
    result.add(hotSpotsPanel, "grow, wrap");
    result.add(disableTuningCheckBox);
    return result;
  }

  protected int getDefaultWidth() {
    return 500;
  }

  protected int getDefaultHeight() {
    return 500;
  }

  public void setVisible(boolean aVisible) {
    if (aVisible) {
      // This is checked again each time the dialog is shown, so the checkbox appears only while
      // the session configuration has auto-tuning enabled.
      disableTuningCheckBox.setVisible(frontend.getSessionConf().isAutoTuningEnabled());
    }
    super.setVisible(aVisible);
  }

  protected void confirmClose() {
    // The question is asked only when both conditions hold, so an unchecked box or an empty list
    // lets the dialog close directly.
    if (disableTuningCheckBox.isSelected() && hotSpotsPanel.getMethodCount() > 0) {
      ConfirmOption option = Resources.showOptionDialog(this, CpuMessages.getString("confirm.overhead.hot.spots"),
              CpuMessages.getText("confirm.add.overhead.hot.spots", "You have disabled auto-tuning. Do you still wish to add the overhead hot spots\nto the list of ignored methods?"),
              ConfirmOption.ADD, ConfirmOption.CANCEL, 3);
      // DISCARD empties the list so getIgnoredMethods returns nothing, ADD keeps the list, and
      // CANCEL returns before super.confirmClose so the dialog stays open.
      switch (option) {
        case DISCARD:
          hotSpotsPanel.setMethods(Collections.<MethodFilter>emptyList());
          break;
        case ADD:
          break;
        case CANCEL:
          return;
      }
    }
    super.confirmClose();
  }

  private enum ConfirmOption {
    /**
     * Labels are resolved once, when the enum is initialized.
     */
    ADD(CpuMessages.getString("add.methods.action")),
    DISCARD(CpuMessages.getString("discard.methods.action")),
    CANCEL(ActionLabels.getString("cancel.action"));

    private final String label;

    ConfirmOption(String aLabel) {
      label = aLabel;
    }

    /**
     * Returns the localized label, so wherever an option is shown as text the user sees that
     * label.
     */
    public String toString() {
      return label;
    }
  }
}

/*
 * Lets the user choose between creating a new target and adding to an existing one picked from a
 * list of T values; subclasses supply the target name and cell renderer. The components are built
 * in onCreate, so getMode, getSelectedTarget and setTargets rely on it having run. The list is
 * enabled only while EXISTING is selected, and confirming in EXISTING mode requires a selected
 * entry.
 */
package com.zendeno.frontend.calltree.action;

import com.welneria.framework.gui.Dimens;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.TypedList;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.summaryview.TitledPanelBase;
import com.zendeno.settings.PathListSupport;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;

import net.miginfocom.swing.MigLayout;

/**
 * Dialog for choosing the target for a probe/trigger: either a new one or an existing one from the list.
 */
public abstract class ProbeTargetDialog<T extends PathListSupport> extends TitledPanelBase {
  private static final int DIALOG_WIDTH = 500;
  private static final int DIALOG_HEIGHT = 400;

  private RadioButtonGroup<TargetMode> modeSelector;
  private TypedList<T> targetList;
  private JScrollPane listScroll;

  public ProbeTargetDialog(SessionFrame sessionFrame) {
    super(sessionFrame, "Select Target");
  }

  protected abstract String getTargetName();

  protected abstract ListCellRenderer createCellRenderer();

  public TargetMode getMode() {
    return modeSelector.getSelectedValue();
  }

  public T getSelectedTarget() {
    return targetList.getSelectedValue();
  }

  /**
   * Radio changes only toggle the list's enabled state; every other event goes to the base class.
   */
  @Override
  public void actionPerformed(ActionEvent event) {
    Object source = event.getSource();
    if (modeSelector.isSourceOf(source)) {
      updateListEnabled();
    } else {
      super.actionPerformed(event);
    }
  }

  /**
   * Rebuilds the model from targets and reselects the previously selected value; JList ignores
   * that call when the new model lacks the value, and an empty list leaves the list empty.
   */
  public void setTargets(List<T> targets) {
    T selectedProbe = targetList.getSelectedValue();

    DefaultListModel model = new DefaultListModel();
    for (T probe : targets) {
      model.addElement(probe);
    }
    targetList.setModel(model);
    if (selectedProbe != null) {
      targetList.setSelectedValue(selectedProbe, true);
    }
  }

  @Override
  protected String getTitleText() {
    return "Select the " + getTargetName() + " for which the selected method should be intercepted:";
  }

  @Override
  protected int getPreferredWidth() {
    return DIALOG_WIDTH;
  }

  @Override
  protected int getPreferredHeight() {
    return DIALOG_HEIGHT;
  }

  @Override
  protected void onCreate() {
    super.onCreate();

    modeSelector = new RadioButtonGroup<TargetMode>(TargetMode.values()) {
      @Override
      protected String getLabelText(TargetMode mode) {
        // Each enum label holds a ${0} placeholder, so NEW becomes "Create new method trigger" in
        // the method trigger dialog.
        return mode.toString().replace("${0}", getTargetName());
      }
    };
    targetList = new TypedList<T>();
    targetList.setCellRenderer(createCellRenderer());

    listScroll = new JScrollPane(targetList);

    // Applies the initial radio state to the list right away, before any mode change event
    // arrives.
    updateListEnabled();
  }

  @Override
  protected void onBind() {
    super.onBind();

    modeSelector.addActionListener(this);
    targetList.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // A double click confirms only when an entry is selected; otherwise it does nothing.
        if (e.getClickCount() == 2 && targetList.getSelectedValue() != null) {
          confirm();
        }
      }
    });
  }

  @Override
  protected JComponent createContent() {
    JPanel panel = new JPanel(new MigLayout("wrap, insets 0", "[grow]", "[]0[]0[grow, fill]"));
    panel.add(modeSelector.labelOf(TargetMode.NEW));
    panel.add(modeSelector.labelOf(TargetMode.EXISTING));

    // The gap indents the list by the radio button width so it sits under the radio label text.
    panel.add(listScroll, "grow, gapbefore" + Dimens.RADIO_BUTTON_WIDTH);

    return panel;
  }

  private void updateListEnabled() {
    targetList.setEnabled(modeSelector.isSelectedValue(TargetMode.EXISTING));
  }

  @Override
  protected boolean canConfirm() {
    // Blocks confirmation in EXISTING mode with nothing selected, shows a message and moves focus
    // to the list; NEW mode always passes.
    if (getMode() == TargetMode.EXISTING && getSelectedTarget() == null) {
      IconLoader.showMessage(getWindow(), "Please select an existing " + getTargetName() + ".", null, 2);
      targetList.requestFocus();
      return false;
    }
    return true;
  }
}

/*
 * Base class for view-settings dialogs tied to a ProfilerWindow. Making the dialog visible reloads
 * the controls through loadFromConfig. initialize first calls saveToConfig and continues only if
 * it returns true. The createHorizontalPanel and createVerticalPanel helpers wrap a
 * RadioButtonGroup in a titled panel for subclasses.
 */
package com.zendeno.frontend.viewsettings;

import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.LayoutOrientation;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.views.ProfilerWindow;
import com.zendeno.view.ViewSettingsBase;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public abstract class NoticeComponent<F extends ProfilerWindow> extends BaseDialog {
  private static final int DEFAULT_WIDTH_OFFSET = -350;
  private static final int DEFAULT_HEIGHT_OFFSET = -400;
  private F owner;

  public NoticeComponent(F owner) {
    // The dialog's parent is the owner's dialog owner, while the owner itself is kept for
    // getOwner2.
    super(owner.getDialogOwner());
    this.owner = owner;
  }

  public void setVisible(boolean visible) {
    // Controls are refreshed before the dialog appears, so they always show the current
    // configuration. Hiding the dialog saves nothing.
    if (visible)
      loadFromConfig();
    super.setVisible(visible);
  }

  public abstract ViewSettingsBase getSettings();

  protected abstract void loadFromConfig();

  protected abstract boolean saveToConfig();

  protected String getDialogTitle() {
    return "View settings";
  }

  protected F getOwner2() {
    return owner;
  }

  protected void initialize() {
    // A false result from saveToConfig skips the superclass initialize.
    if (saveToConfig())
      super.initialize();
  }

  protected void buildLayout() {
    super.buildLayout();
    IconLoader.getInstance().register(getRootPane(), getDialogKey());
  }

  protected int getBaseWidth() {
    return DEFAULT_WIDTH_OFFSET;
  }

  protected int getBaseHeight() {
    return DEFAULT_HEIGHT_OFFSET;
  }

  protected JPanel createHorizontalPanel(String title, RadioButtonGroup<?> group) {
    // Passes null as the description.
    return createHorizontalPanel(title, group, null);
  }

  protected JPanel createHorizontalPanel(String title, RadioButtonGroup<?> group,
                                         String description)
  {
    return createSelectorPanel(title, group, LayoutOrientation.HORIZONTAL, description);
  }

  protected JPanel createVerticalPanel(String title, RadioButtonGroup<?> group) {
    return createVerticalPanel(title, group, null);
  }

  protected JPanel createVerticalPanel(String title, RadioButtonGroup<?> group,
                                       String description)
  {
    return createSelectorPanel(title, group, LayoutOrientation.VERTICAL, description);
  }

  private JPanel createSelectorPanel(String title, RadioButtonGroup<?> group,
                                     LayoutOrientation orientation, String description)
  {
    JPanel panel = SwingLafUtils.createTitledPanel(title, description);
    // Vertical layout appends ", wrap" so each button gets its own row, for example "insets 0,
    // wrap". Horizontal layout keeps them in one row.
    panel.setLayout(new MigLayout("insets 0" + (orientation == LayoutOrientation.VERTICAL ? ", wrap" : ""), "[]"));
    // The panel takes the name of the group's component.
    panel.setName(group.getComponent().getName());
    if (orientation == LayoutOrientation.HORIZONTAL)
      group.setLabel("");
    group.addTo(panel);
    return panel;
  }
}

/*
 * Base settings dialog for time-based views. It offers grid-line and bookmark radio groups and a
 * scale-to-fit check box, all bound to the TimeBasedViewSettings from getSessionSettings.
 * hasNoTimeAxis and hasBookmarks decide which groups are loaded, saved and shown. The scale-to-fit
 * option is always handled. addLeadingControls and addControls let subclasses put panels before
 * and after the built-in ones. The constructor does not build the dialog, so subclasses call
 * setupDialog after their own setup.
 */
package com.zendeno.frontend.viewsettings;

import com.welneria.framework.gui.ComponentGroup;
import com.welneria.framework.gui.RadioButtonGroup;
import com.zendeno.frontend.views.ProfilerWindow;
import com.zendeno.view.TimeBasedViewSettings;
import com.zendeno.view.ViewSettingsBase;
import com.zendeno.view.config.option.TickMarks;
import com.zendeno.view.config.option.TimeMarkerMode;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class FilterModel<F extends ProfilerWindow> extends NoticeComponent<F> {
  private RadioButtonGroup<TickMarks> gridLinesSelector;
  private RadioButtonGroup<TimeMarkerMode> bookmarkSelector;
  private JCheckBox scaleToFitCheckBox;

  protected FilterModel(F frame) {
    super(frame);
    setShowExtraButtons(false);
  }

  public ViewSettingsBase getSettings() {
    return getSessionSettings();
  }

  protected abstract TimeBasedViewSettings getSessionSettings();

  /**
   * Returning true drops both radio groups from loading, saving and layout. They are still created
   * in createButtons.
   */
  protected boolean hasNoTimeAxis() {
    return false;
  }

  /**
   * Only consulted when the view has a time axis.
   */
  protected boolean hasBookmarks() {
    return true;
  }

  protected void loadFromConfig() {
    TimeBasedViewSettings panel = getSessionSettings();
    // Bookmarks are nested inside the time-axis check, so hasBookmarks has no effect when
    // hasNoTimeAxis is true.
    if (!hasNoTimeAxis()) {
      gridLinesSelector.setSelectedValue(panel.getTimeGridlines());
      if (hasBookmarks())
	bookmarkSelector.setSelectedValue(panel.getBookmarks());
    }
    // Runs even without a time axis.
    scaleToFitCheckBox.setSelected(panel.isScaleToFit());
  }

  protected boolean saveToConfig() {
    TimeBasedViewSettings panel = getSessionSettings();
    if (!hasNoTimeAxis()) {
      panel.setTimeGridlines(gridLinesSelector.getSelectedValue());
      if (hasBookmarks())
	panel.setBookmarks(bookmarkSelector.getSelectedValue());
    }
    panel.setScaleToFit(scaleToFitCheckBox.isSelected());
    // Always true, so initialization goes ahead after saving.
    return true;
  }

  protected void createButtons() {
    super.createButtons();
    gridLinesSelector = new RadioButtonGroup<TickMarks>(TickMarks.values());
    bookmarkSelector = new RadioButtonGroup<TimeMarkerMode>(TimeMarkerMode.values());
    scaleToFitCheckBox = new JCheckBox("Scale to fit window");
  }

  protected void buildLayout() {
    super.buildLayout();

    JPanel panel = getMainPanel();
    addLeadingControls(panel);
    // The time-axis panel with the scale-to-fit box is added whether or not the view has a time
    // axis.
    panel.add(createTimeAxisPanel());
    if (!hasNoTimeAxis()) {
      if (hasBookmarks())
	panel.add(createHorizontalPanel("Show Bookmarks", bookmarkSelector));
      panel.add(createHorizontalPanel("Grid Lines for Time Axis", gridLinesSelector));
    }

    // Subclass controls come last, after the grid-line panel.
    addControls(panel);
  }

  protected void addControls(JPanel panel) {
  }

  protected void addLeadingControls(JPanel panel) {
  }

  private JPanel createTimeAxisPanel() {
    JPanel panel = createTitledPanel("Time Axis");
    // "split 2" makes the check box and the following help group share one cell.
    panel.add(scaleToFitCheckBox, "split 2");
    panel.add(new ComponentGroup("If selected, the time scale shows the total extent " +
                                 "of the axis. If deselected, the time axis can be " +
                                 "scrolled with a scroll bar on the bottom and the zooming " +
                                 "actions are enabled.<p>If the current time is visible, the view " +
                                 "is in <b>auto-follow mode</b> where the time axis is scrolled " +
                                 "automatically when new data arrives to always show the current " +
                                 "time. If you are not in auto-follow mode because you " +
                                 "scrolled back in time, just move the scroll bar to the right " +
                                 "end of the time scale to re-enable auto-following.",
                                 new JComponent[]{scaleToFitCheckBox}));
    return panel;
  }
}

/*
 * Titled panel with one SizeMetric radio group that chooses the primary measure. loadMeasure and
 * saveMeasure copy the selection to and from a MeasureSettings passed in by the caller, so the
 * panel keeps no reference to any settings.
 */
package com.zendeno.frontend.viewsettings;

import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.view.MeasureSettings;
import com.zendeno.view.config.option.SizeMetric;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class PrimaryMeasurePanel extends JPanel {
  private RadioButtonGroup<SizeMetric> measureSelector;

  public PrimaryMeasurePanel() {
    // Uses "Primary Measure" as the default title.
    this("Primary Measure");
  }

  public PrimaryMeasurePanel(String title) {
    measureSelector = new RadioButtonGroup<SizeMetric>(SizeMetric.values());
    SwingLafUtils.setTitledBorder(this, title,
                                  "The primary measure defines which measurement will " +
                                  "be shown in the second column of the view. That column shows " +
                                  "its values graphically with a histogram, is the default sort " +
                                  "column and is used for the difference column.<p>By default, " +
                                  "the primary measure is the instance count. Alternatively, " +
                                  "you can work with the shallow size, which is especially " +
                                  "useful if you are looking at arrays.</p>");
    // Wrap in a single column puts each measure option on its own row.
    setLayout(new MigLayout("insets 0, wrap", "[]"));
    measureSelector.addAllTo(this);
  }

  public void loadMeasure(MeasureSettings conf) {
    measureSelector.setSelectedValue(conf.getPrimaryMeasure());
  }

  public void saveMeasure(MeasureSettings conf) {
    conf.setPrimaryMeasure(measureSelector.getSelectedValue());
  }
}

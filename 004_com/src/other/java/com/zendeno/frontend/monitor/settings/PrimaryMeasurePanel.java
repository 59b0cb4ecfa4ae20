/*
 * Panel with one button per PrimaryMeasure value and a hint border with a title. It shows and
 * stores the primary measure of a PrimaryMeasureSettings object passed to loadFrom and saveTo, and
 * keeps no model of its own.
 */
package com.zendeno.frontend.monitor.settings;

import com.welneria.framework.gui.EnumButtonGroup;
import com.welneria.framework.gui.GuiUtils;
import com.zendeno.backend.settings.PrimaryMeasureSettings;
import com.zendeno.backend.settings.types.PrimaryMeasure;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class PrimaryMeasurePanel extends JPanel {

  private EnumButtonGroup<PrimaryMeasure> primaryMeasureSelector;

  public PrimaryMeasurePanel() {
    // The no-argument form uses the standard primary measure title.
    this(FrontendMessages.getMessage("primary.measure.title"));
  }

  public PrimaryMeasurePanel(String title) {
    primaryMeasureSelector = new EnumButtonGroup<PrimaryMeasure>(PrimaryMeasure.values());

    GuiUtils.setHintBorder(this, title,
      FrontendMessages.getHtml("primary.measure.panel", "The primary measure defines which measurement will be shown in the second column of the view. That column shows its values graphically with a histogram, is the default sort column and is used for the difference column.<p>By default, the primary measure is the instance count. Alternatively, you can work with the shallow size, which is especially useful if you are looking at arrays.</p>"));
    // A single column with wrap, so each component that addTo adds below lands on its own row.
    setLayout(new MigLayout("insets 0, wrap", "[]"));

    primaryMeasureSelector.addTo(this);
  }

  public void loadFrom(PrimaryMeasureSettings model) {
    primaryMeasureSelector.setSelectedValue(model.getPrimaryMeasure());
  }

  public void saveTo(PrimaryMeasureSettings model) {
    model.setPrimaryMeasure(primaryMeasureSelector.getSelectedValue());
  }

}

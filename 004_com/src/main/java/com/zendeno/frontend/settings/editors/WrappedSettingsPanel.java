/*
 * Action editor for a ThresholdTrigger whose form holds one ThresholdPanel. load copies the
 * blocking and waiting thresholds into the panel and save copies them back; dispose resets the
 * panel after the base disposal. The panel is created in init, so init must run before
 * createPanel, load or save use it.
 */
package com.zendeno.frontend.settings.editors;

import com.welneria.framework.gui.FormPanel;
import com.zendeno.backend.trigger.action.ThresholdTrigger;
import com.zendeno.frontend.monitor.settings.ThresholdPanel;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class WrappedSettingsPanel extends ActionEditor {

  private ThresholdPanel content;

  public WrappedSettingsPanel(ActionTableModel model) {
    super(model);
  }

  @Override
  protected void load() {
    super.load();

    ThresholdTrigger model = typedModel();
    content.setBlockingThreshold(model.getBlockingThreshold());
    content.setWaitingThreshold(model.getWaitingThreshold());
  }

  @Override
  protected void save() {
    super.save();

    ThresholdTrigger model = typedModel();
    model.setBlockingThreshold(content.getBlockingThreshold());
    model.setWaitingThreshold(content.getWaitingThreshold());
  }

  private ThresholdTrigger typedModel() {
    // The cast requires the model to be a ThresholdTrigger; any other type throws
    // ClassCastException.
    return (ThresholdTrigger)getModel();
  }

  @Override
  protected void init() {
    super.init();

    content = new ThresholdPanel(this);
  }

  @Override
  public void dispose() {
    super.dispose();

    content.reset();
  }

  @Override
  protected JComponent createPanel() {
    JPanel result = new FormPanel(new MigLayout("insets 0", "[grow]", "[]"));
    addOptions(result);
    result.add(content, "growx");
    return result;
  }

}

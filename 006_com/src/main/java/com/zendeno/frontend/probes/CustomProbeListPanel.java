/*
 * Plugs custom probes into the generic saved-items list. Entries are read from and written to the
 * custom probe sets of the ConfigStore options store, edited in a CustomProbeEditor tied to this
 * panel, and rendered with ProbeSetCellRenderer. New entries come from createItem, and adopted
 * entries are copies made through performFileAction.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.util.ModelObject;
import com.welneria.framework.gui.quicksearch.HighlightRenderer;
import com.welneria.framework.templates.TemplateDialogBase;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.SessionConfigBase;
import com.zendeno.probe.CustomProbe;
import com.zendeno.probe.ProbeProvider;
import com.zendeno.frontend.settings.triggers.editor.ItemSelectionDialog;
import com.zendeno.frontend.settings.triggers.editor.SavedItemsPanel;

import java.util.List;

/**
 * A panel listing the probes defined in a custom probe set.
 */
public class CustomProbeListPanel extends SavedItemsPanel {

  public CustomProbeListPanel(CustomProbesPanel probesPanel) {
    super(probesPanel);
  }

  @Override
  protected String getItemKind() {
    return "custom probe set";
  }

  @Override
  protected ItemSelectionDialog createDialog() {
    return new CustomProbeEditor(this);
  }

  @Override
  protected TemplateDialogBase createFileHandler() {
    return new CustomProbeSetActions(getOwner().getParentWindow());
  }

  @Override
  protected List getItems2() {
    return ConfigStore.getInstance().getOptionsStore().getCustomProbeSets();
  }

  @Override
  protected void setItems2(List items) {
    ConfigStore.getInstance().getOptionsStore().setCustomProbeSets(items);
  }

  /**
   * Returns a copy, so an adopted probe can be changed without touching the selected original.
   */
  protected CustomProbe performFileAction(CustomProbe probe) {
    return probe.copy();
  }

  protected ProbeProvider createProvider() {
    return new ProbeProvider();
  }

  @Override
  protected HighlightRenderer createRenderer() {
    return new ProbeSetCellRenderer();
  }

  @Override
  public String getItemLabel(boolean plural) {
    return plural ? "custom probes" : "custom probe";
  }

  /**
   * New items are fresh ProbeProvider instances from createProvider, which a subclass can override
   * to supply another provider.
   */
  @Override
  protected SessionConfigBase createItem() {
    return createProvider();
  }

  @Override
  protected ModelObject adoptItem(ModelObject selected) {
    return performFileAction((CustomProbe)selected);
  }
}

/*
 * Shared panel that edits one method list of the session settings; subclasses supply its text,
 * icon, backing list and list action. Reset copies the backing list's methods into the list
 * widget, and commit writes the widget's items back and always reports success. As the widget's
 * selection host it supplies the owner window and frame, and it marks the settings page modified.
 */
package com.zendeno.frontend.filters;

import com.welneria.framework.gui.AppDialog;
import com.welneria.framework.gui.DetailLabel;
import com.zendeno.a.methodscript.MethodList;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.config.intercept.methods.MethodInterceptPanel;
import com.zendeno.frontend.config.intercept.methods.MethodSelectionHost;
import com.zendeno.frontend.config.intercept.methods.ActionCallback;
import com.zendeno.frontend.settings.AbstractOptionPanel;

import javax.swing.Icon;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

/**
 * Common base for the method list filter panels.
 *
 */
public abstract class AbstractFilterPanel extends AbstractOptionPanel implements MethodSelectionHost {

  private MethodInterceptPanel list;

  protected AbstractFilterPanel(FilterSettingsPanel d) {
    super(d);

    // The list must exist before buildLayout adds it; both steps run abstract methods before any
    // subclass constructor body.
    createList();
    buildLayout();
  }

  protected abstract String getDescription();

  protected abstract Icon getIcon();

  protected abstract MethodList getFilters();

  protected abstract boolean isEnabledByDefault();

  protected void createList() {
    list = new MethodInterceptPanel(this, true, isEnabledByDefault(), createAddAction());
  }

  protected abstract ActionCallback createAddAction();

  protected void buildLayout() {
    setLayout(new MigLayout("insets 0", "[grow]", "[]unrel[grow]"));

    add(new JLabel(getIcon()), "split, aligny top, gapright 10");
    add(new DetailLabel(getDescription()), "growx, wrap");
    add(list, "grow");
  }

  @Override
  protected void onReset() {
    super.onReset();
    // getFilters is called afresh each time, so the widget reloads from the session the page
    // currently holds.
    list.setItems(getFilters().getMethods());
  }

  @Override
  protected boolean computeEnabled() {
    // unconditional
    getFilters().setMethods(list.getItems());
    return true;
  }

  @Override
  public AppDialog getParentWindow() {
    return getSettingsPage().getOwnerWindow();
  }

  @Override
  public FrontendFrame getSession() {
    return (FrontendFrame) getSettingsPage().getSettings();
  }

  @Override
  public void setDirty(boolean tf) {
    getSettingsPage().setModified(true);
  }
}

/*
 * Base toolbar action for one named view of a probe. It stores the probe and the view name and
 * labels the button with that name. When triggered, it asks the probe's detail container to show
 * the view by that name. Subclasses supply createView and may override isSessionBound and
 * getButtonSize, which both return false here.
 */
package com.zendeno.frontend.view.action;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.j.icons.Probe;
import com.zendeno.frontend.j.icons.ProbeContainer;
import com.zendeno.frontend.j.icons.ProbeView;

import java.awt.event.ActionEvent;

public abstract class ViewAction extends ToolbarAction {
  private String viewName;
  private Probe definition;

  protected ViewAction (Probe d, String viewName) {
    definition = d;
    this.viewName = viewName;
    // The view name is also used as the button text; subclass constructors then set NAME and
    // SMALL_ICON.
    putValue("buttonText", viewName);
  }

  public abstract ProbeView createView(ProbeContainer container);

  public String getViewName() {
    return viewName;
  }

  public void actionPerformed(ActionEvent e) {
    // The view is selected by the viewName string passed to the constructor, the same string used
    // for the button text.
    getContainer().showView(viewName);
  }

  protected ProbeContainer getContainer() {
    // The container is fetched from the probe on each call rather than cached.
    return definition.getDetail();
  }

  public boolean isSessionBound() {
    return false;
  }

  public boolean getButtonSize() {
    return false;
  }
}

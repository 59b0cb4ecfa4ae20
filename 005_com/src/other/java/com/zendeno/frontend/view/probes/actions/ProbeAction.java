/*
 * Base toolbar action for one probe view. Subclasses pass a view key, which doubles as the button
 * text, and build the view in createView. Performing the action asks the probe's tab container to
 * show the view with that key. isAsync and newToggleButton default to false.
 */
package com.zendeno.frontend.view.probes.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.probes2.GcTabContainer;
import com.zendeno.frontend.probes2.ProbeModel;
import com.zendeno.frontend.probes2.ProfileObserver;

import java.awt.event.ActionEvent;

public abstract class ProbeAction extends ToolbarAction {

  private String name;
  private ProbeModel probe;

  protected ProbeAction(ProbeModel probe, String name) {
    this.probe = probe;
    this.name = name;
    putValue("buttonText", name);
  }

  public abstract ProfileObserver createView(GcTabContainer context);

  public String getName() {
    return name;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    getIconSize().showProbe(name);
  }

  protected GcTabContainer getIconSize() {
    return probe.getView();
  }

  public boolean isAsync() {
    return false;
  }

  public boolean newToggleButton() {
    return false;
  }

  public ProbeModel getProbe() {
    return probe;
  }

}

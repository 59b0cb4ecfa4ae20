/*
 * Probe toolbar action under the key callTreeView that creates a ProbeCallTreeView for the given
 * tab container. Its label comes from the probe message bundle, and its icon is a public static
 * constant.
 */
package com.zendeno.frontend.view.probes.actions;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.probes2.GcTabContainer;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.probes2.ProbeModel;
import com.zendeno.frontend.probes2.ProfileObserver;
import com.zendeno.frontend.k.h.calltree.ProbeCallTreeView;

import javax.swing.Icon;

public class CallTreeAction extends ProbeAction {

  public static final Icon callTreeIcon = DialogUtil.loadIcon("call_tree_16.png");

  private static final String viewName = "callTreeView";

  public CallTreeAction(ProbeModel probe) {
    super(probe, viewName);
    setName4(ProbeMessages.getString("probe.call.tree.action"));
    putValue(SMALL_ICON, callTreeIcon);
  }

  @Override
  public ProfileObserver createView(GcTabContainer context) {
    return new ProbeCallTreeView(context);
  }

}

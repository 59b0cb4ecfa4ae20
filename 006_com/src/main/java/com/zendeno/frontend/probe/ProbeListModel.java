/*
 * Compact selector bar over one detail view's tabs. Items are read from that view's ProbeSettings
 * on each call, and findByName matches on view key.
 */
package com.zendeno.frontend.probe;

import com.zendeno.frontend.i.f.actions.ProbeListTab;
import com.zendeno.frontend.ui.ViewSelectorBase;

import java.util.Iterator;
import java.util.List;

public class ProbeListModel extends ViewSelectorBase {

  private ProbeDetailView content;

  public ProbeListModel(ProbeDetailView detailView) {
    this.content = detailView;
    initBar();
  }

  public ProbeListTab findByName(String name) {
    for (Iterator it = getItems().iterator(); it.hasNext();) {
      ProbeListTab action = (ProbeListTab) it.next();
      if (action.getViewKey().equals(name)) {
        // Returns the first tab with that view key, or null when none matches.
        return action;
      }
    }

    return null;
  }

  @Override
  protected List getItems() {
    ProbeSettings node = content.getNode();
    // This is the list ProbeSettings holds, not a copy, so a rebuild by bindProbe is what this
    // model sees.
    return node.getCards();
  }

  // Always compact
  @Override
  protected boolean isCompact() {
    return true;
  }
}

/*
 * A state filter panel for the thread history: it offers every value of the imported ThreadFilter
 * as a state, stores the choice under the "threadHistory" preference key, sends focus to the
 * history component, and refreshes the view's data on each state change.
 */
package com.zendeno.frontend.threaddump;

import com.welneria.framework.gui.PreferenceKey;
import com.zendeno.frontend.i.threaddumps.ThreadFilter;
import com.zendeno.frontend.ui.FilterItem;
import com.zendeno.frontend.widgets.StateFilterPanel;

import javax.swing.JComponent;

public class ThreadCopyAction extends StateFilterPanel {
  private ThreadHistoryPanel view;

  public ThreadCopyAction(ThreadHistoryPanel view) {
    super(view);
    this.view = view;
  }

  protected ThreadFilter[] layoutComponents() {
    return ThreadFilter.values();
  }

  @Override
  public String getLabel() {
    return "usages";
  }

  @Override
  protected JComponent getFocusTarget() {
    return view.getHistoryComponent();
  }
  
  @Override
  protected void onStateChanged() {
    view.refreshData();
  }
  
  @Override
  protected PreferenceKey createController() {
    return PreferenceKey.of("threadHistory");
  }

  @Override
  protected FilterItem[] getStates() {
    return layoutComponents();
  }
}

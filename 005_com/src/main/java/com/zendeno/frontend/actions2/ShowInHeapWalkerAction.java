/*
 * Toolbar action that opens the heap walker section's panel on whatever its view panel currently
 * offers. A trigger first calls onResize on the view. It then fetches the heap walker section's
 * panel through the view's context and picks what to show: a target from a provider, the view
 * itself if it is a target, or else the panel's default. Requests to enable the action are
 * filtered through the session on the context's event bus.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.EventBus;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.sections.HeapWalkerSection;
import com.zendeno.frontend.sections.allocation2.HeapWalkerTarget;
import com.zendeno.frontend.sections.allocation2.HeapWalkerTargetProvider;
import com.zendeno.frontend.sections.allocation2.Messages2;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.d.display.ViewPanel;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ShowInHeapWalkerAction extends ToolbarAction {

  private static final Icon icon16 = DialogUtil.getIcon("snapshot_selection_16.png");
  private static final Icon icon24 = DialogUtil.getIcon("snapshot_selection_24.png");

  private ViewPanel<FrontendContext> target;

  public ShowInHeapWalkerAction(ViewPanel<FrontendContext> target) {
    // The constructor's setEnabled(false) call reaches the overriding setEnabled, which reads
    // target's context, so target must be assigned first.
    this.target = target;
    setName4(Messages2.getString("show.in.heap.walker.action"));
    putValue(SHORT_DESCRIPTION, Messages2.getString("show.in.heap.walker.description"));
    putValue(SMALL_ICON, icon16);
    putValue("largeIcon", icon24);
    setToolbarText(Messages2.getString("show.in.heap.walker.toolbar"));
    setEnabled(false);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    target.onResize();

    // The panel is looked up in the section registry at click time, not kept from construction.
    DescriptionContext context = target.getContext().getSectionRegistry().getSection(HeapWalkerSection.class).getPanel();

    // The provider check comes first, so a view that is both a provider and a target shows the
    // provided target. If the provider returns null, nothing is shown, not even the default.
    if (target instanceof HeapWalkerTargetProvider) {
      HeapWalkerTarget snapshot = ((HeapWalkerTargetProvider)target).getHeapWalkerTarget();
      if (snapshot != null) showSnapshot(context, snapshot);
    } else if (target instanceof HeapWalkerTarget) {
      showSnapshot(context, (HeapWalkerTarget)target);
    } else {
      context.showDefault();
    }
  }

  /**
   * A target whose isAvailable() is false is skipped without any call to the panel.
   */
  private void showSnapshot(DescriptionContext context, HeapWalkerTarget value) {
    if (value.isAvailable()) {
      context.show(value);
    }
  }

  // In a live session the action is only enabled if the session supports the heap walker
  @Override
  public void setEnabled(boolean newValue) {
    // Only a request to enable is changed. False always passes through unchanged, and with no
    // session or a non-live session the requested value stands.
    EventBus eventBus = target.getContext().getEventBus();
    if (newValue && eventBus.hasSession() && eventBus.isLiveSession()) {
      newValue = eventBus.getSession().supportsHeapWalker();
    }
    
    super.setEnabled(newValue);
  }
}

/*
 * Base for flame graph coloring actions: each subclass supplies a color key, and performing the
 * action adds that key as a label on the flame graph panel. A shared static helper turns a
 * selected frame into its class name for class and package coloring.
 */
package com.zendeno.frontend.flamegraph.colorization;

import com.welneria.framework.gui.flame.TrackView;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.FrameRef;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.j.a.flamegraph.FlameGraphNode;
import com.zendeno.frontend.j.a.flamegraph.FlameGraphPanel;

public abstract class ColorizationAction extends com.welneria.framework.gui.flame.action.ColorizationAction<FlameGraphNode> {

  /**
   * Looks up the selected frame's id in the main window's data source, and returns null for a null
   * selection, an unknown method, or a class that is missing or not resolved.
   */
  public static String getHotSpotClassName(TrackView.Hit<FlameGraphNode> selection, FlameGraphPanel treeBase) {
    if (selection == null) return null;

    long id = selection.item.getFrame().getId();
    FrameRef method = ((MainWindow) treeBase.ensureContextMenu().getMainWindow()).getDataSource().findMethod(id);
    if (method == null) return null;

    ClassRecord cls = method.getClassDesc();
    return cls != null && cls.isResolved() ? cls.getName() : null;
  }


  public ColorizationAction(FlameGraphPanel panel) {
    super(panel);
  }

  protected FlameGraphPanel getTreeView() {
    return (FlameGraphPanel) super.getGroupSize();
  }

  protected abstract String getColorKey();

  @Override
  protected void performOn(TrackView.Hit<FlameGraphNode> selection) {
    getTreeView().addLabel(getColorKey());
  }

  @Override
  protected TrackView getGroupSize() {
    return getTreeView();
  }
}

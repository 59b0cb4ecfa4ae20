/*
 * A tree node for one group in the biggest-objects dominator view, tied to a DominatorGroupOwner
 * that supplies the view and also serves as the node's tree model. A child is accepted only if the
 * session's object filter accepts it. The snapshot context comes from the owner's
 * BiggestObjectsView. Aggregated objects are labelled by kind instead of with the inherited label.
 */
package com.zendeno.frontend.heapwalker.biggestobjects.flamegraph;

import com.zendeno.core.heap.AggregatedObject;
import com.zendeno.core.heap.HeapObject;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.export.ViewComponent;
import com.zendeno.frontend.views.heapwalker.config.SnapshotContext;
import com.zendeno.frontend.heapwalker.menus.ReferenceNode;

import javax.swing.tree.TreeModel;

public class DominatorGroupModel extends ReferenceNode {
  private DominatorGroupOwner owner;

  public DominatorGroupModel(HeapObject obj, DominatorGroupOwner owner) {
    super(obj, owner.getView());
    this.owner = owner;
  }
  
  public DominatorGroupOwner getOwner() {
    return owner;
  }

  @Override
  protected boolean accepts(HeapObject ref, ViewComponent view) {
    FrontendSession session = (FrontendSession) view.getSession();
    return session.getObjectFilter().accepts(ref);
  }
  
  private BiggestObjectsView getObjectAction() {
    return (BiggestObjectsView) owner.getView();
  }

  @Override
  protected SnapshotContext getContext() {
    return getObjectAction().getConfig();
  }

  @Override
  public String getLabel() {
    HeapObject obj = getObject();
    if (obj instanceof AggregatedObject) {
      return describeKind(obj);
    } else {
      return super.getLabel();
    }
  }

  /**
   * Precondition: o must be an AggregatedObject, or the cast throws. The class-loader check is
   * made before the class check, and any other aggregate is "instances".
   */
  public static String describeKind(HeapObject o) {
    AggregatedObject ao = (AggregatedObject) o;
    return ao.isClassLoader() ? "classLoader" : ao.isClass() ? "class" : "instances";
  }

  @Override
  public TreeModel createTreeModel() {
    return owner;
  }
}

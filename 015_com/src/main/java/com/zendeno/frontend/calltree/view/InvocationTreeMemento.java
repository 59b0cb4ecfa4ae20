/*
 * Call tree memento that adds a RemovalState to the base tree state. Removed nodes, removal
 * selection and samples are handled by that state, with this memento passed along where the state
 * needs it. reset clears it, describeState lists its nodes, and copy gives the copy its own
 * RemovalState copy.
 */
package com.zendeno.frontend.calltree.view;

import com.zendeno.core.model.ObjectLocation;
import com.zendeno.frontend.views.panels.threadtree.TreeMementoBase;
import com.zendeno.frontend.calltree.tracking.CallTreeSelection;
import com.zendeno.frontend.calltree.tracking.RemovalState;
import com.zendeno.frontend.views.panels.tracking.ThreadTreeMemento;
import com.zendeno.frontend.calltree.tracking.ThreadTreeView;
import com.zendeno.frontend.removal.RemovalSelection;

import java.util.List;

public class InvocationTreeMemento extends TreeMementoBase implements CallTreeSelection
{
  private RemovalState removalState = new RemovalState();

  public InvocationTreeMemento(CallTreeViewBase view)
  {
    super(view);
  }

  protected CallTreeViewBase getCallTreeView()
  {
    return (CallTreeViewBase)super.getView();
  }

  @Override
  public List<ObjectLocation> getRemovedNodes()
  {
    return this.removalState.getNodes();
  }

  @Override
  public void setRemovalSelection(RemovalSelection selection)
  {
    // The removal state receives this memento along with the selection.
    this.removalState.setSelection(selection, this);
  }

  @Override
  public RemovalSelection getRemovalState()
  {
    return this.removalState.getRemovalState();
  }

  @Override
  public void toSamples(List<ObjectLocation> samples)
  {
    this.removalState.setNodes(samples, this);
  }

    @Override
    public void reset() {
      super.reset();
      // The base state is reset first, then the removal state is cleared.
      this.removalState.clear(this);
    }

  @Override
  public String toString()
  {
    return "InvocationTreeMemento{" + describeState() + '}';
  }

  @Override
  protected String describeState()
  {
    // The removal state's nodes are reported under the label rootPath.
    return super.describeState() + ", rootPath=" + this.removalState.getNodes();
  }

  @Override
  public ThreadTreeMemento copy()
  {
    // The cast requires super.copy() to return an InvocationTreeMemento. The copy then gets
    // removalState.copy() as its removal state.
    InvocationTreeMemento copy = (InvocationTreeMemento)super.copy();
    copy.removalState = this.removalState.copy();
    return copy;
  }

    @Override
    protected ThreadTreeView getView() {
      return getCallTreeView();
    }
}

/*
 * Common flow for filter actions started from the filter tree. On action, the first selected tree
 * path becomes a FilterRequest of reference steps, and the subclass runs the filter. A non-null
 * result is passed with a FilterCondition to the result handler, and the same path also supplies
 * the ObjectNode list stored in that condition. Callers set the selector through setSelector for
 * the subclasses that read it.
 */
package com.zendeno.frontend.filter.action;

import com.zendeno.core.heap.ClassDescriptor2;
import com.zendeno.core.heap.FieldInfo;
import com.zendeno.core.heap.HeapEntry;
import com.zendeno.core.heap.NodeKind;
import com.zendeno.core.heap.ReferenceStep;
import com.zendeno.core.heap.ReferenceType;
import com.zendeno.core.source.filter.result.FilterResult;
import com.zendeno.frontend.heapwalker.description.FilterCondition;
import com.zendeno.frontend.sections.heapwalker.HeapWalkerView;
import com.zendeno.frontend.sections.heapwalker.views.actions.HeapWalkerAction;
import com.zendeno.frontend.sections.heapwalker.views.filter.SelectedField;
import com.zendeno.frontend.sections.heapwalker.views.filter.engine.FilterRequest;
import com.zendeno.frontend.sections.heapwalker.views.filter.tree.FieldTreeNode;
import com.zendeno.frontend.sections.heapwalker.views.filter.tree.FilterTreeView;
import com.zendeno.frontend.sections.heapwalker.views.filter.tree.ObjectFieldNode;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public abstract class TreeFilterAction extends HeapWalkerAction {
  /**
   * Field chosen for filtering; stays null until setSelector is called.
   */
  private SelectedField selector;
  private FilterTreeView view;

  protected TreeFilterAction(FilterTreeView filterTreeView) {
    super(filterTreeView.getHeapWalkerView());
    this.view = filterTreeView;
  }

  public void setSelector(SelectedField selector) {
    this.selector = selector;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    FilterRequest filterRequest = buildFilterRequest();
    FilterResult filterResult = runFilter(filterRequest);
    // A null result means the subclass refused or cancelled, so nothing reaches the result
    // handler.
    if (filterResult != null) {
      List<com.zendeno.frontend.stacktrace.tree.nodes.ObjectNode> pathObjectNodes;
      // The selection is read again here, so both the ObjectNode list and the request come from
      // the first selected path.
      TreePath[] selectionPaths = getView().getSelectionPaths();
      if (selectionPaths == null) {
        pathObjectNodes = null;
      } else {
        TreePath path = selectionPaths[0];
        int count = path.getPathCount();
        // Paths of at most two components give no node list, the same cut-off buildFilterRequest
        // uses for an unrestricted request. For example, a path of count 4 scans components 1 to 3
        // and skips the root at 0.
        if (count > 2) {
          pathObjectNodes = new ArrayList<>();
          for (int i = 1; i < count; i++) {
            Object object = path.getPathComponent(i);
            if (object instanceof com.zendeno.frontend.stacktrace.tree.nodes.ObjectNode) {
              pathObjectNodes.add((com.zendeno.frontend.stacktrace.tree.nodes.ObjectNode) object);
            }
          }
        } else {
          pathObjectNodes = null;
        }
      }
      getResultHandler().handleResult(filterResult, createResult(filterResult, filterRequest, pathObjectNodes));
    }
  }

  /**
   * Default condition without an expression; EngineFilterAction overrides this to add its engine's
   * expression.
   */
  protected FilterCondition createResult(FilterResult filterResult, FilterRequest filterRequest, List<com.zendeno.frontend.stacktrace.tree.nodes.ObjectNode> pathObjectNodes) {
    return new FilterCondition(getHeapWalkerView(), filterRequest, pathObjectNodes, filterResult);
  }

  protected abstract FilterResult runFilter(FilterRequest request);

  protected FilterTreeView getView() {
    return view;
  }

  public SelectedField getSelector() {
    return selector;
  }

  /**
   * Read from the view's settings on every run rather than cached, so a changed setting applies to
   * the next filter.
   */
  protected int getLevelLimit(HeapWalkerView heapWalkerView) {

    return heapWalkerView.getSettings().getLevelLimit();
  }

  // Converts the first selected tree path into the reference steps that lead to the selected node
  private FilterRequest buildFilterRequest() {
    TreePath[] paths = getView().getSelectionPaths();
    if (paths == null) {
      return new FilterRequest(getHeapWalkerView());
    } else {
      TreePath path = paths[0];
      int count = path.getPathCount();
      // No selection, or a path of at most two components, gives a request that holds only the
      // view and has no reference steps.
      if (count <= 2) {
        return new FilterRequest(getHeapWalkerView());
      } else {
        List<ReferenceStep> referenceSteps = new ArrayList<>();
        // Index 0 is the root and is skipped; path nodes of any other type add no step.
        for (int i = 1; i < count; i++) {
          Object object = path.getPathComponent(i);
          if (object instanceof ObjectFieldNode) {
            ObjectFieldNode objectFieldNode = (ObjectFieldNode) object;
            HeapEntry heapEntry = objectFieldNode.getHeapEntry();
            // A missing entry or object adds no step, so the step list can be shorter than the
            // path.
            if (heapEntry != null && heapEntry.getObject() != null) {
              ClassDescriptor2 classDescriptor = heapEntry.getObject().getClassDescriptor();
              if (classDescriptor != null) {
                switch (heapEntry.getReferenceType()) {
                  case INSTANCE_FIELD: {
                    ArrayList<FieldInfo> arrayList = classDescriptor.getInstanceFields();
                    if (arrayList != null) {
                      // The field index is a position in the class's instance field list. The step
                      // records the field's declaring class rather than the object's class,
                      // together with the field name.
                      FieldInfo fieldInfo = arrayList.get(heapEntry.getFieldIndex());
                      referenceSteps.add(new ReferenceStep(heapEntry.getReferenceType(), fieldInfo.getDeclaringClass().getClassName(), fieldInfo.getName()));
                    } else {
                      // Without a field list, the step falls back to the object's class name and
                      // an empty field name.
                      referenceSteps.add(new ReferenceStep(heapEntry.getReferenceType(), classDescriptor.getClassName(), ""));
                    }
                  }
                  break;
                  case STATIC_FIELD: {
                    ArrayList<FieldInfo> arrayList = classDescriptor.getStaticFields();
                    if (arrayList != null) {
                      FieldInfo fieldInfo = arrayList.get(heapEntry.getFieldIndex());
                      referenceSteps.add(new ReferenceStep(heapEntry.getReferenceType(), fieldInfo.getDeclaringClass().getClassName(), fieldInfo.getName()));
                    } else {
                      referenceSteps.add(new ReferenceStep(heapEntry.getReferenceType(), classDescriptor.getClassName(), ""));
                    }
                  }
                  break;
                  // Other reference types keep the class name only, with no field.
                  default: {
                    referenceSteps.add(new ReferenceStep(heapEntry.getReferenceType(), classDescriptor.getClassName()));
                  }
                }
              } else {
                // With no class descriptor, only the reference type is kept.
                referenceSteps.add(new ReferenceStep(heapEntry.getReferenceType()));
              }
            }
          } else if (object instanceof FieldTreeNode) {
            FieldTreeNode fieldTreeNode = (FieldTreeNode) object;
            ReferenceType referenceType;
            // A field under a class node counts as static; under any other node kind it counts as
            // an instance field.
            if (fieldTreeNode.getOwnerNode().getKind() == NodeKind.CLASS) {
              referenceType = ReferenceType.STATIC_FIELD;
            } else {
              referenceType = ReferenceType.INSTANCE_FIELD;
            }
            referenceSteps.add(new ReferenceStep(referenceType, fieldTreeNode.getField().getDeclaringClass().getClassName(), fieldTreeNode.getField().getName()));
          }
        }
        // The last path component is cast to DefaultMutableTreeNode, so every node type that can
        // end a selected path must extend it.
        return new FilterRequest(referenceSteps, (DefaultMutableTreeNode) path.getLastPathComponent(), getHeapWalkerView());

      }
    }
  }

}

/*
 * Filters instances through FilterFactory rather than an engine. The kind of value to filter comes
 * from the declared type of the selected field, or is plain objects when no field is selected. The
 * filter is refused with a warning for PHD snapshots.
 */
package com.zendeno.frontend.filter.action;

import com.zendeno.core.source.FileFormat;
import com.zendeno.core.source.filter.result.FilterResult;
import com.zendeno.core.heap.FieldInfo;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.sections.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.sections.heapwalker.views.filter.SelectedField;
import com.zendeno.frontend.sections.heapwalker.views.filter.engine.FilterFactory;
import com.zendeno.frontend.sections.heapwalker.views.filter.engine.FilterRequest;
import com.zendeno.frontend.sections.heapwalker.views.filter.engine.FilterTarget;
import com.zendeno.frontend.sections.heapwalker.views.filter.tree.FilterTreeView;

import javax.swing.JOptionPane;

public class InstanceFilterAction extends TreeFilterAction {
  public InstanceFilterAction(FilterTreeView filterTreeView) {
    super(filterTreeView);
  }

  @Override
  protected FilterResult runFilter(FilterRequest filterRequest) {
    HeapWalkerView heapWalkerView = getHeapWalkerView();
    FrontendFrame mainFrame = (FrontendFrame) heapWalkerView.getOwnerFrame();
    SessionController sessionController = mainFrame.getSessionController();
    // Both conditions must hold for the warning: the session is a snapshot and its file format is
    // PHD. The null return then tells actionPerformed to skip result handling.
    if(sessionController.isSnapshot() && sessionController.getFileFormat() == FileFormat.PHD) {
      Resources.showMessage(heapWalkerView,
              HeapWalkerMessages.getString("not.supported.for.phd.alert"),
              HeapWalkerMessages.getString("not.supported.for.phd.message"),
              JOptionPane.WARNING_MESSAGE);
      return null;
    }
    return FilterFactory.create(getFilterTarget(), getLevelLimit(heapWalkerView), filterRequest, heapWalkerView);
  }

  /**
   * Maps the selected field to a FilterTarget. No field gives OBJECT, and a field's type name is
   * resolved by FilterTarget.fromTypeName. An unknown type name aborts with a RuntimeException
   * that carries that name. setSelector must have been called first, because the selector is
   * dereferenced here.
   */
  private FilterTarget getFilterTarget() {
    SelectedField selectedField = getSelector();
    FieldInfo fieldInfo = selectedField.getField();
    FilterTarget filterTarget;
    if (fieldInfo == null) {
      filterTarget = FilterTarget.OBJECT;
    } else {
      String tag = fieldInfo.getTypeName();
      filterTarget = FilterTarget.fromTypeName(tag);
      if(filterTarget == null) {
        throw new RuntimeException(tag);
      }
    }
    return filterTarget;
  }
}

/*
 * Value chooser that lets the user pick a class or a pattern through a ClassSelectDialog and shows
 * the chosen ClassSelection as button text. The dialog is created on the first button press and
 * reused until setDataSource replaces the source. A ClassSelection set from code is checked
 * against the class tree. Patterns are accepted as they are, while a class name must resolve,
 * segment by segment, to a ClassEntryNode. An optional ResolutionChecker can stop the dialog from
 * opening.
 */
package com.zendeno.frontend.stacktrace;

import com.zendeno.core.source.aggregation.ClassSelection;
import com.zendeno.core.source.data.EntryResolver;
import com.zendeno.core.source.data.classes.ClassEntryNode;
import com.zendeno.core.source.data.classes.ClassTreeNode;
import com.zendeno.core.source.data.classes.Statistics;
import com.zendeno.frontend.classselect.ClassSelectDialog;

import java.awt.Window;
import java.util.Arrays;
import java.util.LinkedList;

public class ClassTreeSelector extends ValueChooserPanel {
  private EntryResolver dataSource;
  private boolean selectAllowed;
  private ResolutionChecker resolutionChecker;
  private ClassSelectDialog dialog;
  private ClassSelection selection;
  private boolean showFilters, showSearch, showAggregation;

  public ClassTreeSelector(EntryResolver aClassSource, boolean aSelectAllowed) {
    this(aClassSource, aSelectAllowed, true, true, true);
  }

  public ClassTreeSelector(EntryResolver aClassSource, boolean aSelectAllowed, boolean aShowFilters, boolean aShowSearch, boolean aShowAggregation) {
    dataSource = aClassSource;
    selectAllowed = aSelectAllowed;
    showFilters = aShowFilters;
    showSearch = aShowSearch;
    showAggregation = aShowAggregation;
  }

  @Override
  public void clearValue() {
    super.clearValue();
    // Drops the stored selection in addition to whatever the base class resets.
    selection = null;
  }

  public void setDataSource(EntryResolver aClassSource, boolean aSelectAllowed) {
    dataSource = aClassSource;
    selectAllowed = aSelectAllowed;
    // Discards the cached dialog so the next button press builds one over the new source.
    dialog = null;
  }

  public boolean fireChangeEvent() {
    return selectAllowed;
  }

  public EntryResolver getDataSource() {
    return dataSource;
  }

  public ClassSelection getSelection() {
    return selection;
  }

  public boolean isSelectionEmpty() {
    return selection == null || selection.isEmpty();
  }

  @Override
  public Object getValue() {
    return getSelection();
  }

  @Override
  public void setValue(Object anObj) {
    setSelection((ClassSelection)anObj);
  }

  public void setSelection(ClassSelection aSelection) {
    // setSelection always updates the button text, whereas applySelection called with false only
    // stores and checks the selection.
    clearValue();
    applySelection(aSelection, true);
  }

  public boolean applySelection(ClassSelection aSelection, boolean anUpdateButton) {
    // The field is assigned before any check. A selection rejected with false therefore stays
    // stored and is still returned by getSelection.
    selection = aSelection;

    if (selection == null) {
      return true;
    }

    if (selection.isPattern()) {
      if (anUpdateButton) {
        setValueText(selection.toString());
      }
      return true;
    }

    // Example: the class name com.a.B resolves only if the class root has nodes com, then a, then
    // B, and B is a ClassEntryNode. If the node found is any other kind of ClassTreeNode, the
    // result is false.
    if (selection.isClassName()) {
      ClassTreeNode node = findNode(selection.getClassName());
      if (!(node instanceof ClassEntryNode)) {
        return false;
      }

      if (anUpdateButton) {
        setValueText(selection.toString());
      }

      return true;
    }

    // Selections that are neither a pattern nor a class name are rejected.
    return false;
  }

  @Override
  protected void onButtonPressed() {
    if (resolutionChecker != null) {
      // The checker receives a null parent window, and the dialog opens only if it returns true.
      if (resolutionChecker.checkClassResolutionEnabled(null)) {
        showDialog();
      }
    }
    else {
      showDialog();
    }
  }

  private void showDialog() {
    if (dialog == null) {
      dialog = new ClassSelectDialog(getParentWindow(), dataSource, selectAllowed, showFilters, showSearch, showAggregation);
    }

    dialog.setVisible(true);
    // Cancelling leaves the previous selection and button text untouched.
    if (dialog.isCanceled()) {
      return;
    }

    selection = dialog.getResult();
    // A null result clears the selection but keeps the old button text.
    if (selection != null) {
      setValueText(selection.toString());
    }
  }

  /**
   * Returns null when there is no data source or when any segment has no matching child.
   */
  public ClassTreeNode findNode(String aName) {
    if (dataSource == null) {
      return null;
    }

    Statistics rootTree = getTreeRoot();
    ClassEntryNode startNode;
    // Names ending in [] are looked up under the array root and all others under the class root,
    // so int[] is searched among the array nodes.
    if (aName.endsWith("[]")) {
      startNode = rootTree.getArrayRoot();
    }
    else {
      startNode = rootTree.getClassRoot();
    }

    // The name is split at dots into a mutable list that findChild consumes from the front; for
    // example, java.util.Map becomes java, util, Map.
    return findChild(startNode, new LinkedList<String>(Arrays.asList(aName.split("\\."))));
  }

  private Statistics getTreeRoot() {
    Statistics root = null;
    if (dialog != null) { // prefer the tree of an already created dialog
      root = dialog.getSelectedTypes();
    }

    // Falls back to the data source's class tree when there is no dialog or the dialog returns no
    // selected types.
    if (root == null) {
      root = dataSource.getClassTree();
    }

    return root;
  }

  /**
   * Removes the first segment, compares it by name with the direct children, and recurses into the
   * first match with the remaining segments. The list is consumed as the search descends, and a
   * level with no match ends the search with null.
   */
  private ClassTreeNode findChild(ClassTreeNode aParent, LinkedList<String> aElements) {
    String head = aElements.removeFirst();
    int childCount = aParent.getChildCount();
    for (int i = 0; i < childCount; i++) {
      ClassTreeNode child = (ClassTreeNode)aParent.getChildAt(i);
      if (child.getName().equals(head)) {
        if (aElements.isEmpty()) {
          return child;
        }

        return findChild(child, aElements);
      }
    }

    return null;
  }

  public void setResolutionChecker(ResolutionChecker aChecker) {
    resolutionChecker = aChecker;
  }

  /**
   * Hook consulted before the class dialog opens; returning false keeps it closed.
   */
  public interface ResolutionChecker {
    boolean checkClassResolutionEnabled(Window aParent);
  }
}

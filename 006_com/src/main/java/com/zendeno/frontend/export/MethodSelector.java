/*
 * Selection field for a ClassFilter that names either a class or a package pattern. The field
 * shows the first class's name, or the pattern followed by ".*". onActivate opens a
 * PackageSelectionDialog built from the SelectorModel, optionally gated by a WindowCheck, and
 * reads the chosen filter back. applySelection checks a filter against the model's package tree
 * through findNode.
 */
package com.zendeno.frontend.export;

import com.zendeno.core.comm.command.ClassFilter;
import com.zendeno.core.comm.response.tree.BaseNode;
import com.zendeno.core.comm.response.tree.PackageNode;
import com.zendeno.frontend.d.b.g.selection.PackageSelectionDialog;

import java.util.Arrays;
import java.util.LinkedList;

public class MethodSelector extends SelectionPanel {

  private SelectorModel source;
  private WindowCheck windowFilter;
  /**
   * Dialog cached between activations; setSource drops it so the next one is built for the new
   * model.
   */
  private PackageSelectionDialog editor;
  private ClassFilter selectedNode;
  private boolean wildcardAllowed;

  public MethodSelector(SelectorModel source) {
    this(source, false);
  }
  
  public MethodSelector(SelectorModel source, boolean wildcardAllowed) {
    this.source = source;
    this.wildcardAllowed = wildcardAllowed;
  }

  public void clearSelection() {
    super.clearSelection();
    selectedNode = null;
  }

  public void setSource(SelectorModel source) {
    this.source = source;
    editor = null;
  }
  
  public SelectorModel getSource() {
    return source;
  }
  
  public void setWindowFilter(WindowCheck filter) {
    this.windowFilter = filter;
  }

  public ClassFilter getSelection() {
    return selectedNode;
  }
  
  public void setSelection(ClassFilter classFilter) {
    clearSelection();
    applySelection(classFilter, true);
  }
  
  /**
   * Stores the filter before checking it, so getSelection returns it even when this method returns
   * false. Null counts as valid. A filter with classes is valid and shows its first class. A
   * pattern is valid only if it names a package node in the tree; for example, "java.util" shows
   * "java.util.*". Anything else returns false without changing the text.
   */
  public boolean applySelection(ClassFilter classFilter, boolean applyText) {
    this.selectedNode = classFilter;
    
    if (classFilter == null) {
      return true;
    }
    
    if (classFilter.hasClasses()) {
      if (applyText) {
        // Without a source, the class name is resolved with a null type lookup.
        setText(classFilter.getClasses()[0].getName(source == null ? null : source.getCurrentTypeInfo()));
      }
      return true;      
    } 
    
    if (classFilter.hasPattern()) {
      String name = classFilter.getPattern();
      BaseNode node = findNode(name);

      if (node != null && node instanceof PackageNode) {
        if (applyText) {
          setText(name + ".*");
        }          
        return true;
      } else {
        return false;
      }
      
    } else {
      return false;
    }
  }
  
  protected void onActivate() {
    // With a filter set, the editor opens only when canOpen(null) allows it; without one, it
    // always opens.
    if (windowFilter != null) {
      if (windowFilter.canOpen(null)) {
        openEditor();
      }
    } else {
      openEditor();
    }
  }

  private void openEditor() {
    if (editor == null) {
      editor = PackageSelectionDialog.create(getParentWindow(), source, wildcardAllowed);
    }
    
    editor.setVisible(true);
    if (editor.isConfirmed()) { // OkCancelDialog: Cancel calls confirm(), so isConfirmed() means cancelled
      return;
    }
    
    // Reached only when the dialog was not cancelled; an empty pattern leaves the text unchanged.
    selectedNode = editor.getSelection();
    
    if (selectedNode != null) {
      if (selectedNode.hasClasses()) {
        setText(selectedNode.getClasses()[0].getName(source.getCurrentTypeInfo()));        
      } else if (selectedNode.hasPattern()) {
        String pattern = selectedNode.getPattern();
        if (pattern != null && pattern.length() > 0) {
          setText(pattern + ".*");
        }
      }
    }
  }

  /**
   * Walks the tree by dot-separated name segments and returns null when there is no source or any
   * segment has no match. Example: "int[]" becomes "int[ ]", ends with "[ ]", and is searched as
   * the single segment "int[ ]" below the array root.
   */
  public BaseNode findNode(String className) {
    if (source == null) {
      return null;
    }
        
    // array type names are looked up with "[ ]" below the array root
    className = className.replace("[]", "[ ]");
    
    PackageNode root;
    if (className.endsWith("[ ]")) {
      root = source.getArrayRoot();      
    } else {
      root = source.getRoot();
    }
    
    return findChild(root, new LinkedList(Arrays.asList(className.split("\\."))));
  }
  
  /**
   * Removes the first name from the shared list and follows the first child with that name. If the
   * list is empty after the match, that child is returned; otherwise the search recurses into it.
   */
  private BaseNode findChild(BaseNode parent, LinkedList list) {
    String name = (String) list.removeFirst();
    
    int childCount = parent.getChildCount();
    for (int i = 0; i < childCount; i++) {
      BaseNode child = (BaseNode) parent.getChildAt(i);
      if (child.getName().equals(name)) {
        if (list.size() == 0) {
          return child;
        } else {
          return findChild(child, list);
        }
      }
    }
    
    return null;
  }

  public void setValue(Object o) {
    setSelection((ClassFilter) o);
  }

  public Object getValue() {
    return getSelection();
  }

}

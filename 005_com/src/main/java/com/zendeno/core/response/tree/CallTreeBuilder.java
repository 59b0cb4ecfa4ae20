/*
 * Builds two package trees from a stream of class descriptors: one for plain classes and one for
 * array classes placed by their array type name. Each descriptor that passes the filters in
 * addFrame is split on dots into package nodes and a leaf that groups descriptors of the same
 * name. Both trees are sorted only after the whole stream has been consumed.
 */
package com.zendeno.core.response.tree;

import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.NodeKind;

import java.util.StringTokenizer;
import java.util.stream.Stream;

import javax.swing.tree.TreeNode;

/**
 * Creates tree for class call tree reponse, according to package/ class hierarchy.
 */
public class CallTreeBuilder {
  private static final String LAMBDA_FORM_PREFIX = "java.lang.invoke.LambdaForm$";

  /**
   * Root node of the tree where the plain class nodes are inserted.
   */
  private final ClassRootNode plainRoot;
  /**
   * Root node of the tree where the array class nodes are inserted.
   */
  private final ClassRootNode cumulativeRoot;

  /**
   * Create tree for class call tree response.
   *
   * @param classList stream of ClassInfo to treat
   */
  public CallTreeBuilder(Stream<ClassInfo> classList) {
    plainRoot = new ClassRootNode();
    cumulativeRoot = new ClassRootNode();

    classList.forEach(this::addFrame);

    // The final sort orders every level by label alone, mixing packages and leaves, whatever
    // positions findOrCreateChild chose during insertion.
    cumulativeRoot.sortChildren();
    plainRoot.sortChildren();
  }

  /**
   * Add a single class descriptor to the tree.
   *
   * @param frame to add
   */
  private void addFrame(ClassInfo frame) {
    if (frame.isNativeLibrary()) {
      return;
    }

    String base = frame.getClassName();
    // Skips one-letter primitive codes such as "I" and generated names containing $$Lambda.
    if (isPrimitiveDescriptor(base) || base.contains("$$Lambda")) {
      return;
    }

    // Skips LambdaForm$ classes whose suffix starts with BMH, DMH or MH; all other LambdaForm$
    // names are kept.
    if (base.startsWith(LAMBDA_FORM_PREFIX) &&
        (base.startsWith("BMH", LAMBDA_FORM_PREFIX.length()) ||
         base.startsWith("DMH", LAMBDA_FORM_PREFIX.length()) ||
         base.startsWith("MH", LAMBDA_FORM_PREFIX.length()))) {
      return;
    }

    NodeKind kind = frame.getTraceMode();
    if (NodeKind.isSpecialKind(kind) || kind == NodeKind.CUMULATION_CLASS || kind == NodeKind.UNRECORDED || kind == NodeKind.FILTERED_STACK ||
        kind == NodeKind.SYNTHETIC_NODE || kind == NodeKind.TRACKING_SUSPENDED || kind == NodeKind.TRUNCATED_TRACES) {
      return;
    }
    boolean arr = frame.isArray();
    ClassRootNode root;
    if (arr) {
      root = cumulativeRoot;
      base = frame.getArrayTypeName();
    } else {
      root = plainRoot;
    }
    // Example: a.b.C reuses or creates packages a and b and adds leaf C under b; a name without
    // dots becomes a leaf of the root.
    StringTokenizer st = new StringTokenizer(base, ".");
    while (st.hasMoreTokens()) {
      String name = st.nextToken();
      if (st.hasMoreTokens()) {
        root = findOrCreateChild(root, name);
      } else {
        addLeaf(frame, name, root, arr);
      }
    }
  }

  private boolean isPrimitiveDescriptor(String base) {
    // Only one-character names can match, so "Int" returns false here.
    if (base.length() != 1) {
      return false;
    }
    switch (base.charAt(0)) {
      case 'I':
      case 'Z':
      case 'V':
      case 'J':
      case 'S':
      case 'C':
      case 'F':
      case 'D':
      case 'B':
        return true;
    }
    return false;
  }

  /**
   * Returns or creates a new child in match with name.
   */
  private ClassRootNode findOrCreateChild(ClassRootNode root, String name) {
    // Only package nodes match here, so a leaf with the same label does not stop a new package
    // from being created.
    int n = root.getChildCount();
    for (int i = 0; i < n; i++) {
      TreeNode child = root.getChildAt(i);
      if (child instanceof ClassRootNode) {
        ClassRootNode packageNode = (ClassRootNode) child;
        if (packageNode.getLabel().equals(name)) {
          return packageNode;
        }
      }
    }
    ClassRootNode child = new ClassRootNode(name);
    boolean inserted = false;
    // Places the new package before the first leaf or before the first package that sorts after
    // it, and otherwise appends it.
    for (int i = 0; i < n; i++) {
      TreeNode pass = root.getChildAt(i);
      if (!(pass instanceof ClassRootNode)) {
        root.insert(child, i);
        inserted = true;
        break;
      }
      ClassRootNode packageNode = (ClassRootNode) pass;
      if (packageNode.getLabel().compareTo(name) > 0) {
        root.insert(child, i);
        inserted = true;
        break;
      }
    }
    if (!inserted) {
      root.add(child);
    }
    return child;
  }

  private void addLeaf(ClassInfo frame, String name, ClassRootNode root, boolean arr) {
    // A repeated name adds to the existing leaf; new array leaves use NamedTreeNode so they keep
    // the descriptor's array style.
    MethodGroupNode node = root.findLeaf(name);
    if (node != null) {
      node.addNode(frame);
    } else {
      if (arr) {
        node = new NamedTreeNode(name, frame);
      } else {
        node = new MethodGroupNode(name, frame);
      }
      root.add(node);
    }
  }

  public ClassRootNode getPlainRoot() {
    return plainRoot;
  }

  public ClassRootNode getCumulativeRoot() {
    return cumulativeRoot;
  }
}

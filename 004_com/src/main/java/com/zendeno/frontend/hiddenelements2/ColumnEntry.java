/*
 * Wraps a call tree node as an entry in the hidden-elements list. It matches other tree nodes by
 * their call tree key and compares entries by call tree id.
 */
package com.zendeno.frontend.hiddenelements2;

import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.frontend.calltree2.CallTreeNode;

public class ColumnEntry {

 private CallTreeNode node;
 private boolean requireProfiled;

 public ColumnEntry(CallTreeNode node, boolean requireProfiled) {
     this.node = node;
     this.requireProfiled = requireProfiled;
 }

 public boolean matches(CallTreeNode2 tree) {
     if (node.getCallTree().getKey() != tree.getKey()) {
         return false;
     } else {
         // With requireProfiled set, only a root or a direct child of a root matches; a grandchild
         // or anything deeper fails.
         return !requireProfiled || tree.getParent() == null || tree.getParent().getParent() == null;
     }
 }

 public CallTreeNode getNode() {
     return node;
 }

 @Override
 public boolean equals(Object o) {
     if (this == o)
         return true;
     if (o == null || getClass() != o.getClass())
         return false;
     ColumnEntry that = (ColumnEntry) o;
     return node.getCallTree().getId() == that.node.getCallTree().getId();
 }

 @Override
 public int hashCode() {
     return node.hashCode();
 }

}

/*
 * Tracks one client's set of method entries against the shared Environment call tree, and reduces
 * the matching part of that tree on request. An entry whose method name the tree does not yet know
 * waits in a pending map. It moves over when Environment.recordStack labels a node with that name
 * and calls remove. Every access synchronizes on the Environment, which is the monitor its
 * synchronized methods also use. Two dirty flags, one for the full tree and one for the root-only
 * view, let collect return null when nothing has changed since that view was last collected.
 */
package com.zendeno.core.comm.javascript;

import com.zendeno.agent.util.collections.FifoQueue;
import com.zendeno.core.calltree.MethodInfo2;
import com.zendeno.core.comm.snapshot.CallTreeReducers;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

public class CallTreeSession {
   private final Environment tree;
   private boolean rootChanged = true;
   private boolean treeChanged = true;
   /**
    * Entries waiting for a tree node with their method name, keyed by that name; a later add with
    * the same name replaces the earlier entry.
    */
   private Map<String, MethodInfo2> pendingNodes = new HashMap<>();
   private Map<String, MethodInfo2> nodesByName = new HashMap<>();

   public CallTreeSession(Environment tree) {
      this.tree = tree;
   }

   public void remove(String name) {
      synchronized (tree) {
         // Moves the pending entry for a name that has just been given a tree label. The tree flag
         // is raised even when nothing was pending, because a new label appeared in the tree.
         treeChanged = true;
         MethodInfo2 node = pendingNodes.remove(name);
         if(node != null){
            addNode(node);
         }
      }
   }

   private void addNode(MethodInfo2 node) {
      // Only a name not registered before raises both flags; replacing an entry under an existing
      // name does not.
      if (nodesByName.put(node.getMethodName(), node) == null) {
         rootChanged = true;
         treeChanged = true;
      }
   }

   public void add(MethodInfo2 node) {
      synchronized (tree) {
         if (tree.getNode(node.getMethodName()) != null) {
            addNode(node);
         }
         else {
            pendingNodes.put(node.getMethodName(), node);
         }
      }
   }

   public void clear() {
      synchronized (tree) {
         pendingNodes.clear();
         if (!nodesByName.isEmpty()) {
            nodesByName.clear();
            rootChanged = true;
            treeChanged = true;
         }
      }
   }

   public <T> T collect(final CallTreeReducers.Reducer<T> reducer, final boolean tree, boolean force) {
      synchronized (this.tree) {
         final boolean changed;
         // The requested view's flag is reset before the force check, so a forced call also uses
         // up a pending change.
         if (tree) {
            changed = treeChanged;
            treeChanged = false;
         }
         else {
            changed = rootChanged;
            rootChanged = false;
         }
         if (!force && !changed) {
            return null;
         }
         // Marks each registered node and all its ancestors up to the root. The root-only view
         // then skips every branch that leads to no registered node.
         final BitSet ids = new BitSet();
         for (String key : nodesByName.keySet()) {
            CallTreeNode node = this.tree.getNode(key);
            while(node != null) {
               ids.set(node.getId());
               node = node.getParent();
            }
         }

         // The root accumulator comes from a reduce call with no parent, value or info. Visited
         // results chain from it, and it is what the caller gets back.
         final T result = reducer.reduce(null, null, true, null);
         this.tree.addVisitor(new CallTreeNode.CallTreeVisitor() {

            private FifoQueue<T> queue = new FifoQueue<>();

            @Override public boolean accept(CallTreeNode node) {
               boolean hasId = ids.get(node.getId());
               // In the root-only view, a node off every marked path is refused; the full-tree
               // view accepts all nodes.
               if (!tree && !hasId) {
                  return false;
               }
               else {
                  // The parent argument is the queue head, or the root result while the queue is
                  // empty. Each accepted node adds its own result and leave removes one entry.
                  T parentResult = queue.isEmpty() ? result : queue.peek();
                  Object value = node.getValue();
                  // Node info is looked up among this session's registered entries by the node's
                  // label; unlabelled nodes get null.
                  MethodInfo2 nodeInfo = node.getLabel() != null ? nodesByName.get(node.getLabel()) : null;
                  queue.add(reducer.reduce(parentResult, value, hasId, nodeInfo));
                  return true;
               }
            }

            @Override public void leave(CallTreeNode node) {
               if (!queue.isEmpty()) {
                  queue.poll();
               }
            }
         });
         return result;
      }
   }

   public boolean isReady() {
      return this.tree.hasData();
   }
}

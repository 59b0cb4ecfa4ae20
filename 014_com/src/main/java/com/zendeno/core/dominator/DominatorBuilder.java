/*
 * Computes immediate dominators for the heap object graph and hands them to a
 * DominatorTreeBuilder. build first collects root ids from the snapshot's extra items. It then
 * numbers every vertex reachable from a virtual root in depth-first order, derives semidominators
 * and immediate dominators in parallel IntArrays, closes the work arrays and passes the dominators
 * array to computeDominatorTree. All per-vertex arrays are indexed by object id + 2, so the
 * virtual root ROOT_ID sits at index 1 and a semi value of 0 marks a vertex the search has not
 * reached. Progress moves from 0 to 50 during numbering and from 50 to 100 during the dominator
 * pass.
 */
package com.zendeno.core.dominator;

import com.zendeno.core.analysis.FieldEntry;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapTask;
import com.zendeno.core.analysis.ObjectInfo;
import com.zendeno.core.memory.IntStack;
import com.zendeno.core.array.memory.IntArray;
import com.zendeno.core.array.memory.IntResultArray;
import com.zendeno.core.analysis.outgoing.ReferenceEntry;
import com.zendeno.core.analysis.ReferenceVisitor;
import com.zendeno.core.calltree.ClassRecord;
import com.zendeno.core.calltree.NodeType;
import com.zendeno.core.comm.progress.ProgressPhase;
import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.util.collections.lists.ArrayIntSequence;
import com.zendeno.core.util.collections.sets.IntHashSet;
import com.zendeno.core.util.collections.sets.IntSet;

import java.io.IOException;
import java.util.Arrays;

public class DominatorBuilder implements AutoCloseable {
   private HeapAnalysis snapshot;
   private IntArray roots;
   private IntSet rootSet;
   /**
    * Holds nextId + 1 only while the vertices array is sized; dfs then resets it and uses it as
    * the DFS counter, so afterwards it is the number of vertices reached, virtual root included.
    */
   private int vertexCount;
   /**
    * Slot v + 2 receives the immediate dominator of object v as a shifted index; the virtual
    * root's slot is set to 0 at the end.
    */
   private IntArray dominators;
   /**
    * DFS tree parent of each shifted vertex; the roots hang from index 1.
    */
   private IntArray parents;
   /**
    * Forest links used by link, evaluate and compress; 0 means the vertex is a forest root.
    */
   private IntArray ancestors;
   /**
    * Maps a DFS number (1 upward) back to the shifted vertex index.
    */
   private IntArray vertices;
   /**
    * Vertex with the smallest semi on the compressed path above each vertex; dfs starts it as the
    * vertex itself.
    */
   private IntArray labels;
   /**
    * First the DFS number of each vertex, later lowered to its semidominator's number; 0 means
    * never reached.
    */
   private IntArray semis;
   /**
    * Id of the virtual root that every entry in roots hangs from; shifted by 2 it becomes index 1.
    */
   public static int ROOT_ID = -1;
   private final DominatorTreeBuilder to;
   private IntResultArray dominatorRange;

   public DominatorBuilder(HeapAnalysis snapshot, IntArray scratch) throws IOException {
      this.snapshot = snapshot;
      snapshot.reportProgress(ProgressPhase.CALCULATING_RETAINED_SIZES, 0L);
      this.to = new DominatorTreeBuilder(snapshot, scratch);
   }

   @Override
   public void close() {
      // Releases the work arrays and the tree builder's temp file; a() skips arrays never
      // allocated, so close can follow a failure at any stage of build.
      a(this.roots);
      a(this.dominators);
      a(this.parents);
      a(this.ancestors);
      a(this.vertices);
      a(this.labels);
      a(this.semis);
      this.to.deleteTempFile();
   }

   private static void a(IntArray array) {
      if (array != null) {
         array.close();
      }

   }

   public DominatorFile build(HeapTask analysisTask) throws IOException {
      this.vertexCount = this.snapshot.getNextId() + 1;
      // Per-vertex arrays are indexed by id + 2, so they need room past the item count for index 1
      // (virtual root) and index 0.
      int capacity = this.snapshot.getItemCount() + 3;
      try {
         IntArray bucket = null;

         try {
            this.buildGraph();
            this.vertices = new IntArray(this.vertexCount + 1);
            this.parents = new IntArray((long)capacity);
            this.labels = new IntArray((long)capacity);
            this.semis = new IntArray((long)capacity);
            // Numbering starts at 1, which the virtual root takes, so a semi of 0 can only mean
            // unvisited.
            this.vertexCount = 0;
            this.dfs(ROOT_ID + 2);
            this.ancestors = new IntArray((long)capacity);
            this.dominators = new IntArray((long)capacity);
            bucket = new IntArray((long)capacity);
            // Every bucket list starts empty; -1 ends a list.
            bucket.fill(-1);
            this.computeDominators(bucket);
         } finally {
            a(this.vertices);
            a(this.parents);
            a(this.labels);
            a(this.semis);
            a(this.ancestors);
            a(bucket);
            a(this.roots);
            this.rootSet = null;
         }

         this.dominatorRange = createRange(this.snapshot.getNextId());
         return this.to.computeDominatorTree(this.dominators, this.dominatorRange, analysisTask);
      } finally {
         // dominators is closed even if tree building throws.
         a(this.dominators);
      }
   }

   /**
    * Builds the result range over ids 0 to maxId with HeapAnalysis.DEFAULT_VALUE as fill value.
    */
   public static IntResultArray createRange(int maxId) {
      return IntResultArray.filled(0, maxId, HeapAnalysis.DEFAULT_VALUE);
   }

   // Lengauer-Tarjan: semidominators in reverse DFS order, then immediate dominators
   private void computeDominators(IntArray bucket) throws IOException {
      // Lowers node's semi to the semi of the best vertex evaluate finds above each predecessor; a
      // result with semi 0 was never reached by dfs and is ignored.
      DominatorBuilder.Visitor visitor = (node, predecessor) -> {
         node += 2;
         predecessor += 2;
         // After the shift ROOT_ID becomes 1 and passes this test; only raw values below -2 are
         // dropped.
         if (predecessor >= 0) {
            int evaluated = this.evaluate(predecessor);
            if (this.semis.getInt(evaluated) < this.semis.getInt(node) && this.semis.getInt(evaluated) > 0) {
               this.semis.setInt((long)node, this.semis.getInt(evaluated));
            }

         }
      };

      // Walks from the highest DFS number down to 2, so each vertex is handled after all its DFS
      // descendants; number 1, the virtual root, needs no semidominator.
      for(int number = this.vertexCount; number >= 2; --number) {
         // Maps this pass onto 50 to 100; for example with 1000 vertices, number 1000 reports 50
         // and number 2 reports 50 + 50 * 998 / 1000 = 99.
         this.snapshot.reportProgress(ProgressPhase.CALCULATING_RETAINED_SIZES, 50L + 50L * (long)(this.vertexCount - number) / (long)this.vertexCount);
         int node = this.vertices.getInt(number);
         this.forEachReference(node - 2, visitor);
         // Pushes node onto the front of its semidominator vertex's bucket: bucket[vertex] holds
         // the first member and bucket[member] the next.
         bucket.setInt((long)node, bucket.getInt(this.vertices.getInt(this.semis.getInt(node))));
         bucket.setInt((long)this.vertices.getInt(this.semis.getInt(node)), node);
         // Adds node to the ancestor forest under its DFS parent, so later evaluate calls can
         // climb through it.
         this.link(this.parents.getInt(node), node);

         // Drains the parent's bucket: a member gets evaluate's result when that vertex has a
         // smaller semi, otherwise the parent, which the second pass may correct.
         for(int bucketed = bucket.getInt(this.parents.getInt(node)); bucketed != -1; bucketed = bucket.getInt(bucketed)) {
            int evaluated = this.evaluate(bucketed);
            if (this.semis.getInt(evaluated) < this.semis.getInt(bucketed)) {
               this.dominators.setInt((long)bucketed, evaluated);
            } else {
               this.dominators.setInt((long)bucketed, this.parents.getInt(node));
            }
         }

         // Empties the parent's list so its members are not visited again.
         bucket.setInt((long)this.parents.getInt(node), -1);
      }

      // Second pass in increasing DFS order: a vertex whose provisional dominator is not its
      // semidominator takes its dominator's dominator, already final because it has a lower
      // number.
      for(int number = 2; number <= this.vertexCount; ++number) {
         int node = this.vertices.getInt(number);
         if (this.dominators.getInt(node) != this.vertices.getInt(this.semis.getInt(node))) {
            this.dominators.setInt((long)node, this.dominators.getInt(this.dominators.getInt(node)));
         }
      }

      // The virtual root gets 0, as it sits above every root.
      this.dominators.setInt((long)(ROOT_ID + 2), 0);
   }

   /**
    * Collects the distinct extra-item values as root ids, keeping a set for the membership test in
    * forEachReference and an array that dfs walks as the virtual root's children; duplicates
    * collapse to one slot.
    */
   private void buildGraph() {
      this.rootSet = new IntHashSet();

      for(int i = 0; i < this.snapshot.getExtraItems().size(); ++i) {
         FieldEntry entry = (FieldEntry)this.snapshot.getExtraItems().get(i);
         this.rootSet.add((int)entry.getValue());
      }

      this.roots = new IntArray(this.rootSet.size());
      int index = 0;
      IntIterator iterator = this.rootSet.iterator();

      while(iterator.hasNext()) {
         this.roots.setInt((long)(index++), iterator.next());
      }

   }

   // Iterative depth-first numbering with an explicit, growable stack
   private void dfs(int start) throws UnsupportedOperationException, IOException {
      // Each stack level holds a node, the references array being walked and the next index into
      // it; the three arrays double together when full.
      int capacity = 2048;
      int depth = 0;
      int[] nodes = new int[capacity];
      int[] positions = new int[capacity];
      IntArray[] children = new IntArray[capacity];
      IntArray current = this.roots;
      int position = 0;
      nodes[depth] = start;
      children[depth] = current;
      positions[depth] = position;
      ++depth;

      while(depth > 0) {
         int node = nodes[depth - 1];
         IntArray references = children[depth - 1];
         int index = positions[depth - 1];
         // A node is numbered the first time its frame reaches the top, which happens right after
         // it is pushed.
         if (this.semis.getInt(node) == 0) {
            ++this.vertexCount;
            this.semis.setInt((long)node, this.vertexCount);
            this.vertices.setInt((long)this.vertexCount, node);
            this.labels.setInt((long)node, node);
         }

         if (index < references.getLength()) {
            // References are raw ids; + 2 turns them into array indices.
            int child = references.getInt(index++) + 2;
            positions[depth - 1] = index;
            // Already-numbered children are skipped, so shared or cyclic references are followed
            // once.
            if (this.semis.getInt(child) == 0) {
               this.parents.setInt((long)child, node);
               IntArray childReferences = this.getReferences(child - 2);
               if (depth == capacity) {
                  capacity <<= 1;
                  nodes = Arrays.copyOf(nodes, capacity);
                  positions = Arrays.copyOf(positions, capacity);
                  children = Arrays.copyOf(children, capacity);
               }

               nodes[depth] = child;
               children[depth] = childReferences;
               positions[depth] = 0;
               ++depth;
               // Numbering covers 0 to 50 of progress; for example 30000 vertices of 60000 ids
               // reports 50 * 30000 / 60000 = 25.
               if (this.vertexCount % 1000 == 0) {
                  this.snapshot.reportProgress(ProgressPhase.CALCULATING_RETAINED_SIZES, 50L * (long)this.vertexCount / (long)this.snapshot.getNextId());
               }
            }
            continue;
         }

         // The roots array is closed in build, so only per-node reference arrays are closed here.
         if (references != this.roots) {
            references.close();
         }

         --depth;
      }

   }

   /**
    * Gathers one object's outgoing edges: the class id of each entry whose object resolves in the
    * class map, and every non-negative, non-excluded referenced id. Ids stay unshifted; dfs adds
    * 2.
    */
   private IntArray getReferences(int id) throws IOException {
      ArrayIntSequence references = new ArrayIntSequence();
      this.snapshot.visitRecords(id, new ReferenceVisitor() {
         @Override
         public boolean visitEntry(ReferenceEntry entry) {
            if (entry.getObject() != null) {
               ClassRecord classRecord = (ClassRecord)DominatorBuilder.this.snapshot.getClassMap().get(entry.getObject());
               if (classRecord != null) {
                  references.add((int)classRecord.getId());
               }
            }

            return true;
         }

         @Override
         public boolean visitRef(int referencedId, int slot, boolean excluded) {
            if (referencedId >= 0 && !excluded) {
               references.add(referencedId);
            }

            return true;
         }
      });
      IntArray result = new IntArray(references.size());
      result.copyFrom(references);
      return result;
   }

   /**
    * Gives the visitor each predecessor of id, unshifted: a root's only predecessor is ROOT_ID;
    * other ids yield each object reference from getItemAt and, when a class reference appears on a
    * CLASS entry, every tracker id except id itself.
    */
   private void forEachReference(int id, DominatorBuilder.Visitor visitor) throws IOException {
      if (this.rootSet.contains(id)) {
         visitor.visit(id, ROOT_ID);
      } else {
         boolean classReferenced = false;
         IntIterator iterator = this.snapshot.getItemAt(id, false);

         while(iterator.hasNext()) {
            int reference = iterator.next();
            if (HeapAnalysis.isObjectRef(reference)) {
               visitor.visit(id, reference);
               continue;
            }

            if (HeapAnalysis.isClassRef(reference)) {
               classReferenced = true;
            }
         }

         if (classReferenced) {
            ObjectInfo info = this.snapshot.getEntryAt(id);
            if (info.getKind() == NodeType.CLASS && info.getObject().getTracker() != null) {
               IntIterator trackerIterator = info.getObject().getTracker().iterator();

               while(trackerIterator.hasNext()) {
                  int reference = trackerIterator.next();
                  if (reference != id) {
                     visitor.visit(id, reference);
                  }
               }
            }
         }

      }
   }

   // Path compression on the ancestor forest
   private void compress(int node) {
      IntStack stack = new IntStack();

      // Climbs until node's ancestor is a forest root, stacking the path so it can be fixed from
      // the top down.
      while(this.ancestors.getInt(this.ancestors.getInt(node)) != 0) {
         stack.push(node);
         node = this.ancestors.getInt(node);
      }

      while(stack.size() > 0) {
         int current = stack.pop();
         // From the vertex nearest the forest root outward, each vertex adopts its ancestor's
         // label when that label has a smaller semi, then points to its grandparent, shortening
         // later walks.
         if (this.semis.getInt(this.labels.getInt(this.ancestors.getInt(current))) < this.semis.getInt(this.labels.getInt(current))) {
            this.labels.setInt((long)current, this.labels.getInt(this.ancestors.getInt(current)));
         }

         this.ancestors.setInt((long)current, this.ancestors.getInt(this.ancestors.getInt(current)));
      }

   }

   /**
    * Returns node itself for a forest root, otherwise the vertex with the smallest semi on its
    * compressed path.
    */
   private int evaluate(int node) {
      if (this.ancestors.getInt(node) == 0) {
         return node;
      } else {
         this.compress(node);
         return this.labels.getInt(node);
      }
   }

   private void link(int ancestor, int node) {
      this.ancestors.setInt((long)node, ancestor);
   }

   // Receives a node and one of its predecessors; ids are shifted by 2 by the receiver
   public interface Visitor {
      void visit(int node, int predecessor);
   }
}

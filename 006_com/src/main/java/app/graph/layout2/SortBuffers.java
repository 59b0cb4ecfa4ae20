/*
 * Plain holder for a count, two int arrays and a node array; the arrays start null.
 */
package app.graph.layout2;

import app.linked.Node3;

final class SortBuffers {

   int count;
   int[] degrees;
   Node3[] sortedNodes;
   int[] indices;
}

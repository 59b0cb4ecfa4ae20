/*
 * Plain holder for a node array and an int offset array, both null until assigned.
 */
package app.graph.layout2;

import app.linked.Node3;

final class NodeArrays {

   Node3[] nodes;
   int[] offsets;
}

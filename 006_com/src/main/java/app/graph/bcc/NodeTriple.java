/*
 * Holds three nodes fixed at construction and read only through getters; SwitchPathCollector fills
 * them as marked start node, previous walk node and current walk node.
 */
package app.graph.bcc;

import app.linked.Node3;

class NodeTriple {

  private Node3 start;
  private Node3 middle;
  private Node3 end;

   NodeTriple(Node3 start, Node3 middle, Node3 end) {
      this.start = start;
      this.middle = middle;
      this.end = end;
     }

  //-------------------------------------------------------query

    public Node3 getStart() {
      return start;
    } // getStart()'

    public Node3 getMiddle() {
      return middle;
    } // getMiddle()'

    public Node3 getEnd() {
      return end;
    } // getEnd()'

 }// 'NodeTriple'

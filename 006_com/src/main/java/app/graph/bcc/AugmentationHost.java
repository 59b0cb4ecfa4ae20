package app.graph.bcc;

import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.EdgeMap;
import app.linked.Node3;
import layout.hierarchic.Layouter;

 /**
  * Layouter that takes its edge directions and marks from the caller and exposes the
  * st-augmentation result.
  */
 public interface AugmentationHost extends Layouter  {

   //------------------------------------------ methods

   /**
    * @param direction edge directions used by this layouter
    */
    void setDirection(ArcState direction);

   /**
    * @param edgeMarks edge markings
    */
    void setEdgeMarks(EdgeMap edgeMarks);

   //---------------------------------------------- query

    /**
   * @return edge cursor
   */
    EdgeCursor getEdgeIterator();

   /**
    * @return edges that were inserted for augmentation
    */
    EdgeList getAugmentEdges();

    /** returns the global source
    */
    Node3 getGlobalSource();

    /** returns the global sink
    */
    Node3 getGlobalSink();

 }// 'AugmentationHost'

/*
 * Holds two package-wide string constants, typed as Object, for use as data keys.
 */
package layout.hierarchic.constraints;

class SequenceConstraintKeys {
    
    static final Object idToNodeKey = "y.layout.hierarchic.incremental.GraphBasedSequenceConstraintKeys.ID_2_NODE_DPKEY";
    static final Object headTailKey = "y.layout.hierarchic.incremental.GraphBasedSequenceConstraintKeys.HEAD_TAIL_DPKEY";
    
}

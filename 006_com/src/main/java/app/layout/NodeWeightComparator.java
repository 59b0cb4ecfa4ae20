package app.layout;

import app.linked.TypedStore;

import java.util.Comparator;

/**
 * Sorts ascending by NodeState order. Mapper values must be NodeState, and equal orders compare as
 * 0.
 */
class NodeWeightComparator implements Comparator
{
    private final TypedStore mapper;
    
    NodeWeightComparator(TypedStore mapper)
    {
        this.mapper = mapper;
    }
    /**
     * Tells which comes first to the order. 0 - equal, -1 - o1 before o2, 1 - o1 after o2.
     */
    public int compare(Object o1, Object o2)
    {
        NodeState state1 = (NodeState) mapper.getObject(o1);
        NodeState state2 = (NodeState) mapper.getObject(o2);
        
        if (state1.getOrder() > state2.getOrder())
            return 1;
        else if (state1.getOrder() < state2.getOrder())
            return -1;
        else return 0;
    }
}

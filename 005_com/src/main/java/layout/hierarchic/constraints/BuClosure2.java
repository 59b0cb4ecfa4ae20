/*
 * Maps a key in two steps: predicate.test turns it into a first result, and the map's value for
 * that result replaces it only when the stack contains that value.
 */
package layout.hierarchic.constraints;

import core.graph.NodePredicate;
import core.graph.NodeStack;
import core.util.Mapper;

import java.util.Map;

class BuClosure2 extends Mapper {
    private final NodePredicate predicate;
    private final Map values;
    private final NodeStack stack;
    private final NodeOrdering owner;

    BuClosure2(NodeOrdering nodeOrdering, NodePredicate predicate, Map map, NodeStack nodeStack) {
        this.owner = nodeOrdering;
        this.predicate = predicate;
        this.values = map;
        this.stack = nodeStack;
    }

    public Object map(Object key) {
        Object pKey = predicate.test(key);
        Object value = values.get(pKey);
        // If the stack holds the looked-up value, the result is predicate.test applied to that
        // value; otherwise it is the first result, pKey.
        return stack.contains(value) ? predicate.test(value) : pKey;
    }
}

package app.diagram.route;

import graph.transform.ValueMapper;

import java.util.HashMap;

// accepts the keys that the map holds a non-null value for
class PresenceFilter extends ValueMapper {
    private final HashMap map;

    private final Nodes owner;

    PresenceFilter(Nodes obj, HashMap mapobj) {
        this.owner = obj;
        // The map is held, not copied, so later changes to it change what is accepted.
        this.map = mapobj;
    }

    /**
     * Absent keys and keys mapped to null are both rejected.
     */
    public boolean accepts(Object o) {
        Object o2 = map.get(o);
        return o2 != null;
    }
}

/*
 * Names the BezierEdge type and the graphml extension namespace it belongs to for the inherited
 * Nodes handling. The edge class is resolved by name on first request and kept in a static field,
 * so later calls skip the lookup.
 */
package io.graphml.table;

public class BezierEdgeSerializer extends Nodes {
    static Class cachedEdgeClass;

    public String getTypeName() {
        return "BezierEdge";
    }

    public String getNamespace() {
        return "http://www.yworks.com/xml/graphml";
    }

    public Class getEdgeClass() {
        if (cachedEdgeClass == null) {
            cachedEdgeClass = loadClass("b.j.aj");
        }
        return cachedEdgeClass;
    }

    static Class loadClass(String str) {
        try {
            return Class.forName(str);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}

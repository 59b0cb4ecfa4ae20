/*
 * Gives EdgeRealizerSerializer the SplineEdge element name, its namespace and the realized class.
 * The class is loaded by name on the first request and cached in a static field.
 */
package app.graphml.io;

/**
 * Serializes spline edge realizers.
 */
public class SplineEdgeSerializer extends EdgeRealizerSerializer {

    static Class splineClass;

    public String getElementName() {
        return "SplineEdge";
    }

    public String getNamespace() {
        return "http://www.yworks.com/xml/graphml";
    }

    public Class getRealizedClass() {
        return splineClass == null
                ? (splineClass = loadClass("c.j.jb"))
                : splineClass;
    }

    /**
     * A missing class surfaces as NoClassDefFoundError rather than a checked exception.
     */
    static Class loadClass(String clName) {
        try {
            return Class.forName(clName);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}

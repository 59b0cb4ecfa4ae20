/*
 * Supplies the serializer identity for Bezier edge realizers: a type name, a namespace, and a
 * realizer class that is loaded by name on first request and then cached in a static field.
 */
package app.graphml.io;

/**
 * Serializer for Bezier edge realizers.
 */
public class BezierEdgeSerializer extends AbstractEdgeRealizerSerializer {


  public String getTypeName() {
    return "BezierEdge";
  }

  public String getNamespace() {
    return "http://www.yworks.com/xml/graphml";
  }

  public Class getRealizerClass() {
    return bezierEdgeClass == null ? (bezierEdgeClass = loadClass("c.j.ab")) : bezierEdgeClass;
  }

  static Class bezierEdgeClass;

  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      // Rethrowing as an Error keeps getRealizerClass free of checked exceptions, so a missing
      // class fails at first use instead.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}

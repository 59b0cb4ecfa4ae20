/*
 * Supplies the type name, namespace and data class for one edge type, resolving the data class by
 * name on first request and caching it in a static field.
 */
package com.welneria.obf.graphml.edgelabel;

/**
 * Serializer for BezierEdge graphics.
 */
public class BezierEdgeSerializer extends EdgeKeys {

  public String getTypeName() {
    return "BezierEdge";
  }


  public String getNamespaceUri() {
    return "http://www.yworks.com/xml/graphml";
  }


  public Class getDataClass() {
    return curvedPolylineClass == null ? curvedPolylineClass=classForName("com.welneria.obf.B.I.jA") : curvedPolylineClass;
  }
  
  static Class curvedPolylineClass;


  // Resolves the cached class reference by name.
  static Class classForName(String string){
      try{
          return Class.forName(string);
      }catch(ClassNotFoundException e){
          // Rethrowing as an unchecked error lets getDataClass avoid a throws clause.
          throw new NoClassDefFoundError(e.getMessage());
      }
  }

  
}

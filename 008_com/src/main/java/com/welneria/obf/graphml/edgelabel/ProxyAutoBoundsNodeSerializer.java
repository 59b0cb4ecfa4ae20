/*
 * Names the node type and resolves its data class by name on first request, caching it in a static
 * field for later calls.
 */
package com.welneria.obf.graphml.edgelabel;

public class ProxyAutoBoundsNodeSerializer extends NodeSerializer {

  public String getTypeName() {
    return "ProxyAutoBoundsNode";
  }

  public Class getDataClass() {
    return delegatingNodeClass == null ? delegatingNodeClass=classForName("com.welneria.obf.B.I.A.D") : delegatingNodeClass;
  }

  
  
static Class delegatingNodeClass;



// Resolves the cached class reference by name.
static Class classForName(String string){
    try{
        return Class.forName(string);
    }catch(ClassNotFoundException e){
        // Rethrowing as an unchecked error spares getDataClass a throws clause.
        throw new NoClassDefFoundError(e.getMessage());
    }
}


}

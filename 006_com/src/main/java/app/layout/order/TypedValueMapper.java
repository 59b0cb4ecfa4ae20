package app.layout.order;

import graph.transform.ValueMapper;
import layout.hierarchic.Labelled;
import layout.hierarchic.ValueResolver;
import app.linked.Node3;
import app.linked.TypedStore;

/**
 * The <code>TypedValueMapper</code> looks up the value of labelled objects
 * and nodes, which implement different interfaces.
 */
class TypedValueMapper extends ValueMapper {
	
	/**
	 * The resolver for all labelled objects.
	 */
	ValueResolver valueResolver;
	
	/**
	 * The resolver for all nodes.
	 */
	TypedStore edgeResolver;
	
	TypedValueMapper(final ValueResolver valueResolver, final TypedStore edgeResolver) {
		super();
		
		// initialize the resolvers for the different types
		this.valueResolver = valueResolver;
		this.edgeResolver = edgeResolver;
	}
	
	/**
	 * Returns the value for the given object.
	 * 
	 * @param object
	 * 			the object in question.
	 * @return  the value for the given object
	 * @throws IllegalStateException if the object is neither labelled nor a node
	 */
	public Object getObject(final Object object) {
		
      // Labelled is tested first, so an object that is both labelled and a node resolves through
      // valueResolver.
      if (object instanceof Labelled) {
    	  return valueResolver.getObject(object);
      } else if (object instanceof Node3) {
    	  return edgeResolver.getObject(object);
      }
      
      // an illegal object type
      throw new IllegalStateException("Illegal Type " + object);
	}

}

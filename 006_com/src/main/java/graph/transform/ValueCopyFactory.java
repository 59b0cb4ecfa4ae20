package graph.transform;

import graph.linked.AttributeMap;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.Graph;
import app.linked.Node3;

/**
 * The <code>ValueCopyFactory</code> is used to add attributes for copied nodes and edges. 
 * It can be used to add a simple copy of a data type or map the  
 * data to a different attribute.
 * 
 * @see GraphCopier
 * @see CopyFactory
 */
public class ValueCopyFactory extends AbstractMappingFactory 
{

	public ValueCopyFactory(CopyFactory factory, Object key) {
		super(factory,key);		
	}

	/**
	 * Creates a new generic data map using {@link DataFactory#createMap()}.
	 */
	protected AttributeMap createAttribute(Graph target) 
	{
		// Unlike NodeAttributeFactory and EdgeAttributeFactory, the map does not depend on the
		// target graph, so a single map can hold both node and edge values.
		return DataFactory.createMap();
	}

	
	protected void onNodeCopied (Node3 original, Node3 clone) {
		super.onNodeCopied(original, clone);
		
		// The source provider is looked up per element through the original's graph on every node
		// copy.
		DataProvider map = original.getGraph().getDataProvider(key);
		
		if (map != null) {
			Object originalValue = map.getObject(original);
			Object value = mapNodeValue(key,original,clone,originalValue);
			
			// A null mapped value is not stored, so the clone keeps whatever the reused target map
			// already held, or has no entry.
			if (value != null) {
				getAttribute(clone.getGraph()).setObject(clone, value);
			}
		}
	}
	
	protected void onEdgeCopied(Edge original, Edge clone) {
		super.onEdgeCopied(original, clone);
		
		DataProvider map = original.getGraph().getDataProvider(key);
		
		if (map != null) {
			Object originalValue = map.getObject(original);
			Object value = mapEdgeValue(key,original,clone,originalValue);
			// This follows the same null-skipping rule as the node hook.
			if (value != null) {
				getAttribute(clone.getGraph()).setObject(clone, value);
			}
		}
	}



	/**
	 * This method can be overwritten to map the original node data to another 
	 * value or perform a deep copy of a node value. 
	 * @param key The id of the mapping
	 * @param original The original node that was copied
	 * @param clone The cloned node
	 * @param originalValue The original node value
	 * @return The value that should be put into the target graph. Can be null.
	 */
	protected Object mapNodeValue(Object key,
			Node3 original,
			Node3 clone,
			Object originalValue) {
		return originalValue;
	}

	/**
	 * This method can be overwritten to map the original edge data to another type
	 * or perform a deep copy instead of a direct reference. 
	 * @param key The id of the mapping
	 * @param original The original edge that was copied
	 * @param clone The cloned edge
	 * @param originalValue The original edge value
	 * @return The value that should be put into the target graph. Can be null.
	 */
	protected Object mapEdgeValue(Object key,
			Edge original,
			Edge clone,
			Object originalValue) {
		return originalValue;
	}


}

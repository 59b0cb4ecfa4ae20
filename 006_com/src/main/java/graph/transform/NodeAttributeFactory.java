package graph.transform;

import graph.linked.AttributeMap;
import app.linked.DataProvider;
import app.linked.Graph;
import app.linked.Node3;

/**
 * The <code>NodeAttributeFactory</code> is used to copy node attributes
 * of the source graph. It uses {@link Graph#createNodeMap()} to store
 * the copy in the target graph.
 *
 * @see Graph
 * @see Node3
 * @see Graph#createNodeMap()
 */
public class NodeAttributeFactory extends AbstractMappingFactory {

	public NodeAttributeFactory(CopyFactory factory, Object key) {
		super(factory, key);		
	}

	protected AttributeMap createAttribute(Graph target) 
	{
		// The target graph creates the node map, so it is keyed by target nodes only.
		return target.createNodeMap();
	}
	
	protected void onNodeCopied (Node3 original, Node3 clone) {
		super.onNodeCopied(original, clone);
		
		DataProvider map = original.getGraph().getDataProvider(key);
		
		if (map != null) {
			Object originalValue = map.getObject(original);
			Object value = mapNodeValue(key,original,clone,originalValue);
			// A null mapped value is stored as well, overwriting any earlier value in a reused
			// map.
			getAttribute(clone.getGraph()).setObject(clone, value);
		}
	}
	
	
	protected Object mapNodeValue(Object key,Node3 original,Node3 clone,
			Object value) 
	{
		return value;
	}

}

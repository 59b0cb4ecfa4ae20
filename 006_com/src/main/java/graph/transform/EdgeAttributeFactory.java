package graph.transform;

import graph.linked.AttributeMap;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.Graph;

/**
 * This factory is used to add edge attributes for copied edges. It can be used to add
 * a simple copy of a data type or map the edge data to a different attribute.
 * 
 * @see GraphCopier
 * @see CopyFactory
 * @see AttributeMap
 */
public class EdgeAttributeFactory extends AbstractMappingFactory {

	public EdgeAttributeFactory(CopyFactory factory, Object key) {
		super(factory, key);
	}

	protected AttributeMap createAttribute(Graph target) 
	{
		// The edge map is created by the target graph, so it holds only edges of that graph.
		return target.createEdgeMap();	
	}

	protected void onEdgeCopied(Edge original, Edge clone) {
		super.onEdgeCopied(original, clone);
		
		// The value is read from the original edge's own graph, not from the source passed to
		// initialize. Edges whose graph has no provider under the key are skipped.
		DataProvider map = original.getGraph().getDataProvider(key);
		
		if (map != null) {
			Object originalValue = map.getObject(original);
			Object value = mapEdgeValue(key,original,clone,originalValue);
			// Unlike ValueCopyFactory, a null mapped value is written as well.
			getAttribute(clone.getGraph()).setObject(clone, value);
		}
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

package graph.transform;

import graph.linked.AttributeMap;
import app.linked.Graph;

/**
 * The <code>AbstractMappingFactory</code> is the abstract super class 
 * for all factories that add data mappings for nodes and edges.
 */
public abstract class AbstractMappingFactory extends DelegatingCopyFactory {

	/**
	 * Names the data provider read in the source graph and written in the target graph.
	 */
	protected final Object key;
	private AttributeMap cache;
	
	protected AbstractMappingFactory(CopyFactory factory,Object key){
		super(factory);
		this.key = key;
	}
	
	/**
	 * A provider already registered under the key in the target is reused, so repeated copies into
	 * one graph merge into a single map rather than replacing it.
	 */
	protected void onInitialize(Graph sourceGraph, Graph targetGraph) {
		super.onInitialize(sourceGraph, targetGraph);
		
		// reuse existing mapping if available
		if (targetGraph.getDataProvider(key) != null) {
			// The cast assumes the existing provider is an AttributeMap. Any other type fails here
			// with a ClassCastException.
			cache = (AttributeMap)targetGraph.getDataProvider(key);
		} else {
			cache = createAttribute(targetGraph);
			targetGraph.addDataProvider(key, cache);
		}
	}
	
	/**
	 * Creates a new data mapping for the specified target graph.
	 * @param target The target graph for the data mapping
	 * @return The created data mapping
	 */
	protected abstract AttributeMap createAttribute(Graph target);
		
	/**
	 * Gets the attribute previously stored with this factory
	 * for the specified target graph.
	 * @param target The target graph for the data mapping
	 * @return The data mapping stored with this factory
	 */
	protected AttributeMap getAttribute (Graph target) {
		// This fallback applies only if onInitialize has not run; the map created here is not
		// registered with the target graph.
		if (cache == null) {
			cache = createAttribute(target);
		}
		return cache;
	}
}

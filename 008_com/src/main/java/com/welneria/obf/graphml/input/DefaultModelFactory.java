package com.welneria.obf.graphml.input;

import com.welneria.obf.graph.base.Edge;
import com.welneria.obf.graph.base.Node2;
import com.welneria.obf.graph.io.graphml.DataType;

/**
 * Minimal factory. Every element becomes a node of the context graph, and edges use the graph's
 * default edge creation. The source and target types have no effect, and no labels are ever
 * produced.
 */
public class DefaultModelFactory implements ModelFactory {
	/**
	 * Creates a new node in the graph of the parse context.
	 * 
	 * @param context
	 *          the parse context
	 * @return the created node
	 */
	public Node2 getModel( final ParseContext context ) {
		return context.getGraph().createNode();
	}

	/**
	 * Creates an edge by using the default edge creation method of the
	 * graph. The given source and target descriptions are ignored.
	 * 
	 * @param context
	 *          the parse context
	 * @return the created edge
	 */
	public Edge createEdge( final ParseContext context, final Node2 src,
	                        final DataType srcType, final Node2 trg,
	                        final DataType trgType ) {
		return context.getGraph().createDefaultEdge( src, trg );
	}

	/**
	 * @param context
	 *          the parse context
	 * @param owner
	 *          the object which this label is attached to
	 * @return null
	 */
	public DataType createLabel( final ParseContext context, final Node2 owner ) {
		// Callers of createLabel must accept null, since this implementation never yields a label.
		return null;
	}
}

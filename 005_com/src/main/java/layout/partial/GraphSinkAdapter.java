/*
 * Forwards only the index of each positioned value to a wrapped IndexSink and drops its offset.
 */
package layout.partial;

import core.layout.processing.IndexSink;

class GraphSinkAdapter implements Sink
{
	private final IndexSink sink;

	GraphSinkAdapter( IndexSink sink )
	{
		this.sink = sink;
	}

	public void accept( PositionedValue positionedValue )
	{
		sink.process( positionedValue.getIndex() );
	}
}

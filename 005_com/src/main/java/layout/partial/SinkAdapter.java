/*
 * Adds the index of each positioned value to a wrapped IndexCollector; the offset is not passed
 * on.
 */
package layout.partial;

import core.layout.indices.IndexCollector;

class SinkAdapter implements Sink
{
	private final IndexCollector collector;

	SinkAdapter( IndexCollector collector )
	{
		this.collector = collector;
	}

	public void accept( PositionedValue positionedValue )
	{
		collector.add( positionedValue.getIndex() );
	}
}

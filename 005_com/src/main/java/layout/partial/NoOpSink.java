/*
 * A sink that discards every positioned value it is given.
 */
package layout.partial;

class NoOpSink implements Sink
{
	public void accept( PositionedValue positionedValue )
	{
	}
}

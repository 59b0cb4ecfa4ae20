package layout.partial;

/**
 * Receives positioned values, one at a time.
 */
interface Sink
{
	void accept( PositionedValue positionedValue );
}

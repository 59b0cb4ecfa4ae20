/*
 * Immutable pair of an integer index and a double offset, handed to Sink implementations.
 */
package layout.partial;

class PositionedValue
{
	private final int index;
	private final double offset;

	PositionedValue( int index, double offset )
	{
		this.index = index;
		this.offset = offset;
	}

	public int getIndex()
	{
		return index;
	}

	public double getOffset()
	{
		return offset;
	}
}

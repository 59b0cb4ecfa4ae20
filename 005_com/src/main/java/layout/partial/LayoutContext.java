/*
 * Holds the graph a stage works on, a side code and a flag. Only the side can change after
 * construction.
 */
package layout.partial;

import core.layout.DecodeContext;

class LayoutContext
{
	private byte side;
	private final boolean flag;
	private final DecodeContext graph;

	LayoutContext( DecodeContext bh, byte side, boolean flag )
	{
		this.graph = bh;
		this.side = side;
		this.flag = flag;
	}

	/**
	 * Copies all three values, so a caller can change the copy's side without touching the
	 * original.
	 */
	LayoutContext( LayoutContext other )
	{
		this( other.getGraph(), other.getSide(), other.getFlag() );
	}

	public byte getSide()
	{
		return side;
	}

	void setSide( byte side )
	{
		this.side = side;
	}

	public boolean getFlag()
	{
		return flag;
	}

	public DecodeContext getGraph()
	{
		return graph;
	}
}

/*
 * Mutable holder for GridBagLayout settings, with public fields that callers set directly before
 * calling toConstraints, which copies them into a new GridBagConstraints. Most constants alias
 * GridBagConstraints values so callers need not import it.
 */
package app.swing.table;

import java.awt.GridBagConstraints;
import java.awt.Insets;

class GridConstraints
{
	public final static			int		RELATIVE						= GridBagConstraints.RELATIVE;

	public final static			int		NONE							= GridBagConstraints.NONE;

	public final static			int		REMAINDER						= GridBagConstraints.REMAINDER;

	public final static			int		FILL_BOTH						= GridBagConstraints.BOTH;

	public final static			int		FILL_HORIZONTAL				= GridBagConstraints.HORIZONTAL;

	public final static			int		FILL_VERTICAL					= GridBagConstraints.VERTICAL;

	public final static			int		ANCHOR_CENTER				= GridBagConstraints.CENTER;

	public final static			int		ANCHOR_NORTH					= GridBagConstraints.NORTH;

	public final static			int		ANCHOR_NORTHEAST			= GridBagConstraints.NORTHEAST;

	public final static			int		ANCHOR_EAST					= GridBagConstraints.EAST;

	public final static			int		ANCHOR_SOUTHEAST			= GridBagConstraints.SOUTHEAST;

	public final static			int		ANCHOR_SOUTH					= GridBagConstraints.SOUTH;

	public final static			int		ANCHOR_SOUTHWEST			= GridBagConstraints.SOUTHWEST;

	public final static			int		ANCHOR_WEST					= GridBagConstraints.WEST;

	public final static			int		ANCHOR_NORTHWEST			= GridBagConstraints.NORTHWEST;

	/**
	 * Unlike the constants above, the eight ALT anchors are literal numbers, not read from
	 * GridBagConstraints.
	 */
	public final static			int		ANCHOR_NORTH_ALT			= 11;

	public final static			int		ANCHOR_SOUTH_ALT			= 15;

	public final static			int		ANCHOR_WEST_ALT				= 17;

	public final static			int		ANCHOR_EAST_ALT				= 13;

	public final static			int		ANCHOR_NORTHWEST_ALT		= 18;

	public final static			int		ANCHOR_NORTHEAST_ALT		= 12;

	public final static			int		ANCHOR_SOUTHWEST_ALT		= 16;

	public final static			int		ANCHOR_SOUTHEAST_ALT		= 14;

	/**
	 * Fields are public and read directly by toConstraints; nothing checks their ranges.
	 */
	public 							int		gridX;

	public 							int		gridY;

	public 							int		gridWidth;

	public 							int		gridHeight;

	public 							double	weightX;

	public 							double	weightY;

	public 							int		anchor;

	public 					  		int		fill;

	public 							Insets	insets;

	public 							int		ipadX;

	public 							int		ipadY;
	
	/**
	 * Defaults describe one cell at a relative position, with no weight, centered, no fill and no
	 * padding.
	 */
	public GridConstraints()
	{
		gridX			= GridConstraints.RELATIVE;
		gridY			= GridConstraints.RELATIVE;
		gridWidth	= 1;
		gridHeight	= 1;
		weightX		= 0;
		weightY		= 0;
		anchor			= GridConstraints.ANCHOR_CENTER;
		fill				= GridConstraints.NONE;
		// Each instance gets its own Insets, so changing one instance's insets does not affect
		// another.
		insets		= new Insets(0, 0, 0, 0);
		ipadX			= 0;
		ipadY			= 0;
	}

	/**
	 * Stores the Insets reference it receives, so later changes to that object show up here.
	 */
	public GridConstraints(int gridX, int gridY, 
		int gridWidth, int gridHeight, 
		double weightX, double weightY, 
		int anchor, int fill, 
		Insets insets, int ipadX, int ipadY)
	{
		this.gridX			= gridX;
		this.gridY			= gridY;
		this.gridWidth	   = gridWidth;
		this.gridHeight	= gridHeight;
		this.fill			= fill;
		this.ipadX			= ipadX;
		this.ipadY			= ipadY;
		this.insets			= insets;
		this.anchor			= anchor;
		this.weightX		= weightX;
		this.weightY		= weightY;
	}
	
	/**
	 * Returns a GridBagConstraints object with the values
	 * of this instance.
	 * @return New GridBagConstraints instance.
	 */
	GridBagConstraints toConstraints()
	{
		// Each call builds a fresh GridBagConstraints; the argument order matches its
		// eleven-argument constructor.
		GridBagConstraints constraints = new GridBagConstraints(
			gridX, gridY, gridWidth, gridHeight, 
			weightX, weightY, 
			anchor, fill, insets, ipadX, ipadY);
		return constraints;
	}
}

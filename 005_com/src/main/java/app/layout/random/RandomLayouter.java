package app.layout.random;

import app.graph.NodeCursor;
import app.geom.Point2;
import app.layout.DecodeContext;
import app.layout.LayouterWrapper;
import app.layout.NodeBounds;
import app.layout.LayoutAlgorithm;
import app.layout.stage.SwitchableStage;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Random;

/**
 * This algorithm places the graph nodes randomly within the bounds.
 * 
 * @see #setBounds( Rectangle )
 * @see #setSeed( long )
 */
public class RandomLayouter extends LayoutAlgorithm
{
	private long seed;
	private Rectangle bounds = new Rectangle( 0, 0, 500, 500 );

	/**
	 * Constructs a new random layouter
	 */
	public RandomLayouter()
	{
		// The stage is disabled both through the base class and directly on a SwitchableStage.
		setStageEnabled( false );
		// The default seed comes from the clock, so two instances differ unless setSeed is called.
		seed = System.currentTimeMillis();
		LayouterWrapper wrapper = getStage();
		if( wrapper instanceof SwitchableStage )
			( ( SwitchableStage ) wrapper ).setEnabled( false );
	}

	/**
	 * Sets the bounds within which the random positions are generated
	 * 
	 * @param bounds
	 *            A rectangle within which the random positions are generated.
	 */
	public void setBounds( Rectangle bounds )
	{
		if( bounds == null )
			throw new IllegalArgumentException( "null" );
		// The rectangle is stored by reference, so later changes to it affect the next layout.
		this.bounds = bounds;
	}

	/**
	 * Gets the bounds within which the random positions are generated
	 */
	public Rectangle getBounds()
	{
		return bounds;
	}

	/**
	 * Determines whether the graph can be layed out by this layouter
	 * 
	 * @param structure
	 *            information about the graph
	 * @return true
	 */
	public boolean isApplicable( DecodeContext structure )
	{
		return true;
	}

	/**
	 * Layouts the nodes randomly in a rectangle
	 * 
	 * @param graphStructure
	 *            information about the graph
	 * @see #getBounds()
	 */
	public void layoutNodes( DecodeContext graphStructure )
	{
		NodeBounds.prepare( graphStructure );
		// determine the largest node width and height
		double minWidth = 0;
		double minHeight = 0;
		for( NodeCursor nodes = graphStructure.nodes(); nodes.ok(); nodes.next() )
		{
			minWidth = Math.max( minWidth, graphStructure.getWidth( nodes.node() ) );
			minHeight = Math.max( minHeight, graphStructure.getHeight( nodes.node() ) );
		}

		// The area shrinks by half the largest node size on each side, so even the largest node
		// stays inside the bounds. For example, bounds 0..500 wide with a widest node of 40 put
		// centers in 20..480.
		Rectangle2D area = new Rectangle2D.Double();
		area.setFrame( bounds.x + minWidth / 2, bounds.y + minHeight / 2,
			bounds.width - minWidth, bounds.height - minHeight );

		// A fresh Random is made per call, so the same seed and node order repeat the same
		// positions.
		Random rand = new Random( seed );

		// assign random positions
		for( NodeCursor nodes = graphStructure.nodes(); nodes.ok(); nodes.next() )
		{
			Point2 pos = new Point2( rand.nextDouble() * area.getWidth()
					+ area.getX(), rand.nextDouble() * area.getHeight()
					+ area.getY() );
			graphStructure.setCenter( nodes.node(), pos );
		}
	}

	/**
	 * Gets the seed used to generate the random node positions
	 * 
	 * @see #setSeed( long )
	 */
	public long getSeed()
	{
		return seed;
	}

	/**
	 * Sets the seed used to generate the random node positions
	 * 
	 * @param seed
	 *            The seed used to generate the random node positions
	 */
	public void setSeed( long seed )
	{
		this.seed = seed;
	}
}

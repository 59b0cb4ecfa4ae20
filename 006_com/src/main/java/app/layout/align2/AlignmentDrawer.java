package app.layout.align2;

import app.layout.LayoutGraph;
import app.layout.NodeBounds;
import app.linked.DataProvider;
import app.linked.ElementList;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;

public class AlignmentDrawer implements ChangeListener2
{
	/**
	 * The data provider key, used for nodes, where the double value
	 * defines the alignment point within the node layout.
	 * The default value is <code>0</code>, where the alignment point
	 * matches the center point of the node. The value increases in
	 * downwards direction.
	 */
	public static final Object ALIGNMENT_POINT_KEY = "y.layout.hierarchic.AlignmentDrawer.NODE_ALIGNMENT_POINT_DPKEY";

	private ChangeListener2 delegate;


	/**
	 * Creates a new Instance of AlignmentDrawer that delegates the actual
	 * layout operation to a wrapped stage.
	 * @param delegate The stage instance that will receive the calls for
	 * layout.
	 */
	public AlignmentDrawer(ChangeListener2 delegate)
	{
		if(delegate == null)
		{
			throw new NullPointerException();
		}

		this.delegate = delegate;
	}

	/**
	 * Aligns the alignment points of each layer on one horizontal line. up and down are the
	 * largest extents above and below that line.
	 */
	protected void drawAlignment(LayoutGraph graph, ElementList[] l)
	{
		double last = 0;
		for(int i = 0; i < l.length; i++)
		{
			ElementList currentLayer = l[i];
			NodeCursor nc = currentLayer.cursor();

			//compute extent to alignment point of this layer
			double up = 0;
			double down = 0;
			double topY = Double.MAX_VALUE;
			double bottomY = -Double.MAX_VALUE;
			for(nc.toFirst(); nc.ok(); nc.next())
			{
				Node3 node = nc.node();
				NodeBounds bounds = graph.getLayout(node);
				topY = Math.min(topY, bounds.getY());
				bottomY = Math.max(bottomY, bounds.getY() + bounds.getHeight());

				double alignment = alignmentOf(node);
				up = Math.max(up, bounds.getHeight() * 0.5 + alignment);
				down = Math.max(down, bounds.getHeight() * 0.5 - alignment);
			}
			double height = up + down;
			// last holds the extra height added by the layers above, so later layers move down by
			// it. Example: nodes with heights 20 and 40, alignments 10 and 0, give up 20 and down
			// 20. A layer spanning 40 then adds nothing.
			double y = topY + last + up;

			//set alignment points
			for(nc.toFirst(); nc.ok(); nc.next())
			{
				Node3 node = nc.node();
				double alignment = alignmentOf(node);
				graph.setCenter(node, graph.getCenterX(node),
					y - alignment);
			}

			last += height - (bottomY - topY);
		}
	}

	private static final double alignmentOf(Node3 n)
	{
		DataProvider dpkey = n.getGraph().getDataProvider(ALIGNMENT_POINT_KEY);
		// Without a data provider every node aligns at its center.
		return dpkey == null ? 0 : dpkey.getDouble(n);
	}

	public void layout(LayoutGraph graph, ElementList[] l, DataProvider layerID)
	{
		delegate.layout(graph, l, layerID);
		drawAlignment(graph, l);
	}

	public void setLayerIds(TypedStore layerIDs)
	{
		delegate.setLayerIds(layerIDs);
	}

	public void setLayerSpacing(double spacing)
	{
		delegate.setLayerSpacing(spacing);
	}

	public void setNodeDistance(double distance)
	{
		delegate.setNodeDistance(distance);
	}

	public void setRowSpacing(double rowDistance)
	{
		delegate.setRowSpacing(rowDistance);
	}

	public void setEdgeDistance(double distance)
	{
		delegate.setEdgeDistance(distance);
	}
}
